package com.alrebex.ow.core.manager

import com.alrebex.ow.core.usage.UsageManager

/** Called when the wall comes back to the front (e.g. after playing an offer's app). */
object OWResumeManager {

    fun onWallResume() {
        UsageManager.checkUsage()
        // The unit's own refresh interval in ms when its setting has one, else the five-minute
        // default.
        val interval = OWManager.getSetting(OWUnitManager.unitId)?.refreshInternal?.toLong()
            ?: TaskManager.DEFAULT_REFRESH_INTERVAL
        TaskManager.refreshIfExpired(interval)
    }
}
