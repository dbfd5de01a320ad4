package com.alrebex.core.interactivead.listener

/**
 * Reports a game closing; gameId may be null.
 */
interface BrowserActivityCallback {

    /** [closeType] 1: go back a page; otherwise close the page. */
    fun onGameClose(gameId: String?, closeType: Int)
}
