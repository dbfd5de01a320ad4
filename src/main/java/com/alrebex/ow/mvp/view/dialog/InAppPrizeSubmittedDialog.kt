/*
 * Confirmation dialog with a close button and a check-prize button that only forwards taps.
 * Check-prize passes the dialog instance to the caller and leaves it open. Close goes through
 * dismiss, which calls onCloseListener before the base dismissal runs.
 */
package com.alrebex.ow.mvp.view.dialog

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alrebex.open.R
import com.alrebex.ow.widget.BasePressBackDialog

class InAppPrizeSubmittedDialog(
    activity: FragmentActivity,
    private val onCheckPrizeClickListener: (InAppPrizeSubmittedDialog) -> Unit,
    private val onCloseListener: () -> Unit
) : BasePressBackDialog(activity) {

    init {
        val containerView =
            inflate(activity, R.layout.roulax_wall_dialog_prize_submitted, this)
        containerView.setOnClickListener {
            //Perform nothing, just intercept the click event.
        }
        findViewById<ImageView>(R.id.roulax_prize_submitted_close).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.roulax_prize_check).setOnClickListener {
            onCheckPrizeClickListener.invoke(this)
        }
    }

    override fun dismiss() {
        onCloseListener.invoke()
        super.dismiss()
    }
}
