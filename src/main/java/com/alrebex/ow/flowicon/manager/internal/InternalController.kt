package com.alrebex.ow.flowicon.manager.internal

/** What the flow icon's views ask of the ad that shows them. */
internal interface InternalController {

    /**
     * OWFlowIconAd answers with its offer's unit id.
     */
    fun unitId(): String

    /** True while the icon is being dragged: the touch is the drag's, not a click. */
    fun shouldConsumeTouch(): Boolean
}
