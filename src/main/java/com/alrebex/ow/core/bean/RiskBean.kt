/*
 * Holds a device risk result read from JSON: a device state string and app-risk values with two
 * lists of offer ids. Any missing key or object falls back to the same value as the constructor
 * default.
 */
package com.alrebex.ow.core.bean

import org.json.JSONArray
import org.json.JSONObject

data class RiskBean(
    var deviceType: String = "3", // 设备状态，默认 "3" 为正常设备
    var riskMyApp: RiskMyApps = RiskMyApps()
) {
    companion object {
        fun parseFromJson(json: JSONObject): RiskBean {
            val riskBean = RiskBean()
            // A missing d_stat key gives "3", the same as the field default.
            riskBean.deviceType = json.optString("d_stat", "3")

            val myAppsJson = json.optJSONObject("r_ma")
            riskBean.riskMyApp.apply {
                // If r_ma is absent, myAppsJson is null and each value takes its elvis fallback,
                // e.g. status stays 2.
                status = myAppsJson?.optInt("status", 2) ?: 2
                typeNormal = myAppsJson?.optInt("type_n", 1) ?: 1
                typeSuspicious = myAppsJson?.optInt("type_s", 1) ?: 1
                typeIllegal = myAppsJson?.optInt("type_i", 1) ?: 1

                val suspiciousJsonArray = myAppsJson?.optJSONArray("s_oid") ?: JSONArray()
                for (i in 0 until suspiciousJsonArray.length()) {
                    val id = suspiciousJsonArray.optInt(i)
                    // optInt gives 0 for a missing or non-numeric entry, so zeros are skipped: [5,
                    // 0] adds only 5.
                    if (id != 0) {
                        // Ids are appended in input order and duplicates are kept.
                        suspiciousLimitOffers.add(id)
                    }
                }
                val illegalJsonArray = myAppsJson?.optJSONArray("i_oid") ?: JSONArray()
                for (i in 0 until illegalJsonArray.length()) {
                    val id = illegalJsonArray.optInt(i)
                    if (id != 0) {
                        illegalLimitOffers.add(id)
                    }
                }

            }
            return riskBean
        }
    }

    data class RiskMyApps(
        var status: Int = 2,
        var typeNormal: Int = 1,
        var typeSuspicious: Int = 1,
        var typeIllegal: Int = 1,
        var suspiciousLimitOffers: MutableList<Int> = mutableListOf(),
        var illegalLimitOffers: MutableList<Int> = mutableListOf(),
    )

}
