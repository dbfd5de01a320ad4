package com.alrebex.flowicon.manager.internal

/**
 * The listener of template refresh.
 */
interface RefreshListener {

    /**
     * Called once the template shows an offer
     *
     * @param force Whether the refresh was forced
     */
    fun onRefresh(force: Boolean)

    /**
     * Called when the window of the template becomes visible again and no refresh is pending
     */
    fun onWindowVisible(visibility: Int)
}
