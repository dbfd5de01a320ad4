/*
 * Sends named analytics events. Each body merges the base info map, the event name, a timestamp
 * and a nested params object, and is then posted on TimerUtil's executor.
 */
package com.alrebex.track

import com.alrebex.Const
import com.alrebex.net.HttpClient
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.tools.BaseInfoProvider
import org.json.JSONObject

class EventTracker private constructor() {

    companion object Tracker {

        /**
         * lazy's default mode is synchronized, so only one instance is created.
         */
        private val tracker by lazy { EventTracker() }

        fun getInstance(): EventTracker = tracker
    }

    /**
     * Posts an analytics event to [Const.ApiUrls.RSDKAnalytics_URL] in the background.
     */
    fun trackEvent(name: String, params: Map<String, Any?>) {
        val body = JSONObject(BaseInfoProvider.baseInfoMap)
        body.put("event", name)
        body.put("ts", System.currentTimeMillis())
        val data = JSONObject()
        // JSONObject.put with null removes the key, so null values are mapped to JSONObject.NULL
        // to keep them.
        params.forEach { (key, value) -> data.put(key, value ?: JSONObject.NULL) }
        body.put("params", data)
        TimerUtil.execute {
            HttpClient.postJson(Const.ApiUrls.RSDKAnalytics_URL, body)
        }
    }
}
