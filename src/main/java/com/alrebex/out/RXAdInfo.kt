/*
 * Holds an ad unit id with a mutable price and turns both into a JSON string with the keys unit_id
 * and price.
 */
package com.alrebex.out

import com.alrebex.Const
import org.json.JSONException
import org.json.JSONObject

data class RXAdInfo(
    val unitId: String,
    var price: Double = 0.0,
) {

    fun getAdInfoString(): String {
        val jsInfo = JSONObject().apply {
            try {
                put("unit_id", unitId)
                put("price", price)
            } catch (e: JSONException) {
                if (Const.DebugFlags.onlineDebug) {
                    e.printStackTrace()
                }
            }
        }
        return jsInfo.toString()
    }
}
