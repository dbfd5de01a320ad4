package com.alrebex.flowicon.manager.internal

import android.view.MotionEvent

/**
 * Receives every touch event that reaches the parent layout of the flow icon.
 */
internal fun interface TouchListener {

    /**
     * Called with every action; the implementation switches on actionMasked.
     */
    fun onTouch(event: MotionEvent)
}
