/*
 * Holds one shared set of parameters for the ad that opened the wall and merges it into each event
 * sent through track. initCommonParams sets that set. send copies it, adds the unit, resource and
 * current user id, then any extra entries, which override keys of the same name, and hands the map
 * to EventTracker. Events tracked before initCommonParams carry only their own parameters.
 */
package com.alrebex.ow.track

import com.alrebex.ow.api.RXWallImpl
import com.alrebex.track.EventTracker

/**
 * Analytics of the offer wall: every event carries the parameters of the ad that opened the wall.
 */
class OWTracker private constructor() {

    /**
     * Replaced by a whole new map rather than changed in place, so a copy in send never sees a
     * half-written set; volatile makes the new map visible to every thread.
     */
    @Volatile
    private var commonParams: Map<String, Any?> = emptyMap()

    fun initCommonParams(
        originImpressionUrl: String?,
        originAppendParams: String?,
        unitId: String?,
        adType: Int
    ) {
        commonParams = mapOf(
            "origin_impression_url" to originImpressionUrl,
            "append_params" to originAppendParams,
            "origin_unit_id" to unitId,
            "ad_type" to adType
        )
    }

    private fun send(event: String, unitId: String?, resourceId: String?, ext: Map<String, Any?>?) {
        val params = HashMap<String, Any?>(commonParams)
        params["unit_id"] = unitId
        params["resource_id"] = resourceId
        params["user_id"] = RXWallImpl.getInstance().userId
        ext?.let { params.putAll(it) }
        EventTracker.getInstance().trackEvent(event, params)
    }

    companion object {

        /**
         * Created on first use; getInstance and track share this one instance.
         */
        private val tracker by lazy { OWTracker() }

        fun getInstance(): OWTracker {
            return tracker
        }

        fun track(
            event: String,
            unitId: String?,
            resourceId: String?,
            ext: Map<String, Any?>? = null
        ) {
            tracker.send(event, unitId, resourceId, ext)
        }
    }
}
