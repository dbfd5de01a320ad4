package com.alrebex.ow.flowicon.manager.internal

import android.view.MotionEvent

/** Sees every touch event of the flow icon's parent layout before its children do. */
internal fun interface TouchInterceptor {

    /**
     * Returns nothing, so it cannot stop the event; OWFlowIconAd only records the gesture and
     * moves the layout.
     */
    fun onTouch(event: MotionEvent)
}
