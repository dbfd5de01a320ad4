package com.alrebex.flowicon.manager.internal

/**
 * What the views of the flow icon need from the manager that places them.
 */
internal interface FlowInternal {

    /** The unit id of the flow icon */
    val unitId: String

    /**
     * Whether the parent layout takes the touch events away from its children (true while dragging)
     */
    fun isInterceptTouch(): Boolean
}
