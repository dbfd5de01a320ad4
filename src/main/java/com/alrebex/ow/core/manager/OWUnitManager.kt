/*
 * setUnitInfo stores the unit id at once, for OWManager and OWResumeManager to read. It then sends
 * the unit report in the background and ignores the answer.
 */
package com.alrebex.ow.core.manager

import com.alrebex.Const
import com.alrebex.RXSDK
import com.alrebex.net.HttpClient
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.rcommonlib.tools.TimerUtil
import org.json.JSONObject

/** The unit that opened the offer wall; its ad type is reported to the tracking server. */
object OWUnitManager {

    const val AD_TYPE_NATIVE = 1
    const val AD_TYPE_NATIVE_ICON = 2
    const val AD_TYPE_FLOW_ICON = 3

    @Volatile
    var unitId: String = ""
        private set

    fun setUnitInfo(unitId: String, adType: String) {
        this.unitId = unitId
        // Built on the calling thread, so the report carries the user id current at the time of
        // the call.
        val body = JSONObject().apply {
            put("unit_id", unitId)
            put("ad_type", adType)
            put("app_id", RXSDK.appId)
            put("user_id", RXWallImpl.getInstance().userId)
        }
        TimerUtil.execute {
            HttpClient.postJson(Const.ApiUrls.RX_OW_UNIT_REQ, body)
        }
    }
}
