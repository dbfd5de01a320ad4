package com.alrebex.ow.core.manager

/** The state the wall's gate ended in (see RXWallActivity.jumpToOfferWall). */
object OWStatusManager {

    /**
     * Volatile so that a new status written by one thread is seen by every thread that reads it.
     */
    @Volatile
    var status: Boolean = false
        private set

    fun updateStatus(status: Boolean) {
        this.status = status
    }
}
