/*
 * Root container for the flow icon that reports touches, its first layout and its removal from the
 * window. Every motion event reaching the intercept or touch hook goes to touchListener first, and
 * then the controller's shouldConsumeTouch decides whether this view claims it. Detaching fires
 * the config's dismiss callback with the controller's unit id.
 */
package com.alrebex.ow.flowicon.manager

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.alrebex.out.RXAdInfo
import com.alrebex.out.ow.flowicon.OWFlowConfig
import com.alrebex.ow.flowicon.manager.internal.InternalController
import com.alrebex.ow.flowicon.manager.internal.TouchInterceptor

@SuppressLint("ViewConstructor")
internal class ParentFrameLayout(
    context: Context,
    private val config: OWFlowConfig,
    private val internal: InternalController,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // The layout listener is notified only on the first layout pass
    private var layoutDispatched = false

    var touchListener: TouchInterceptor? = null
    var layoutListener: LayoutListener? = null

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        config.flowEventListener?.onDismiss(RXAdInfo(internal.unitId()))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        ev?.apply { this@ParentFrameLayout.touchListener?.onTouch(ev) }
        // Returning true from the intercept hook takes the gesture from child views, so while the
        // controller asks for the touch, children stop receiving it.
        return if (internal.shouldConsumeTouch()) true else super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!layoutDispatched) {
            layoutDispatched = true
            layoutListener?.onLayout()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.apply { this@ParentFrameLayout.touchListener?.onTouch(event) }
        // Returning true keeps the rest of the gesture coming to this view.
        return if (internal.shouldConsumeTouch()) true else super.onTouchEvent(event)
    }

    fun interface LayoutListener {
        fun onLayout()
    }

}
