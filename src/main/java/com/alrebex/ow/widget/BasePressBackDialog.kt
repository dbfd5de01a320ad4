/*
 * Base for full-screen overlays that show themselves by joining the activity's content view and
 * close on the system back press. show attaches the view, sets the showing flag and enables a back
 * callback registered with the activity as lifecycle owner. dismiss reverses all three, but only
 * while the view still has a parent.
 */
package com.alrebex.ow.widget

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity

abstract class BasePressBackDialog(private val activity: FragmentActivity) :
    FrameLayout(
        activity
    ) {
    private var showing: Boolean = false
    /**
     * Created disabled, so it consumes no back presses until show enables it.
     */
    private val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (isShowing()) {
                dismiss()
            }
        }
    }

    open fun dismiss() {
        if (this.parent != null) {
            showing = false
            backPressedCallback.isEnabled = false
            backPressedCallback.remove()
            (this.parent as ViewGroup).removeView(this)
        }
    }

    open fun show() {
        activity.addContentView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        showing = true
        backPressedCallback.isEnabled = true
        activity.onBackPressedDispatcher.addCallback(activity, backPressedCallback)
    }

    protected fun isShowing(): Boolean {
        return showing
    }

    /**
     * Changes only the flag; the back callback's enabled state is left as it is.
     */
    protected fun setShowing(showing: Boolean) {
        this.showing = showing
    }
}
