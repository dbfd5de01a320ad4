/*
 * Hosts the flow icon view and reports on its lifecycle. Every touch event goes to touchListener,
 * and FlowInternal.isInterceptTouch decides whether the gesture is taken from the children. The
 * first layout is reported once to layoutListener. Detaching from the window sends onDismiss with
 * the unit id to the config's flowEventListener.
 */
package com.alrebex.flowicon.manager

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.alrebex.flowicon.manager.internal.FlowInternal
import com.alrebex.flowicon.manager.internal.TouchListener
import com.alrebex.out.RXAdInfo
import com.alrebex.out.flowicon.FlowConfig

/**
 * The parent layout of FlowIcon.
 * It passes touch events to [touchListener] and can intercept them.
 */
@SuppressLint("ViewConstructor")
internal class ParentFrameLayout : FrameLayout {

    fun interface LayoutListener {
        /**
         * Callback when Flow internal layout is completed
         */
        fun onLayout()
    }

    private val config: FlowConfig
    private val flowInternal: FlowInternal
    var touchListener: TouchListener? = null
    var layoutListener: LayoutListener? = null

    /** Whether the first layout has already been reported to [layoutListener] */
    private var layoutDone = false

    constructor(
        context: Context,
        config: FlowConfig,
        internal: FlowInternal,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : super(context, attrs, defStyleAttr) {
        this.config = config
        this.flowInternal = internal
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This runs on every detach from the window, whatever caused it.
        config.flowEventListener?.onDismiss(RXAdInfo(flowInternal.unitId))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let { touchListener?.onTouch(it) }
        // Returning true takes the rest of the gesture from the children, so its later events
        // arrive at onTouchEvent here.
        return flowInternal.isInterceptTouch() || super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The flag makes sure layoutListener hears only the first layout and not later relayouts.
        if (!layoutDone) {
            layoutDone = true
            layoutListener?.onLayout()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let { touchListener?.onTouch(it) }
        // Returning true keeps the later events of the gesture coming to this view. An event can
        // reach touchListener both here and from onInterceptTouchEvent.
        return flowInternal.isInterceptTouch() || super.onTouchEvent(ev)
    }

}
