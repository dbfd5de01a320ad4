/*
 * Stores per-offer resource data as JSON text in rx_offer_resource, stamped with the end of the
 * day on which the object was created.
 */
package com.alrebex.cache.database.entity

import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity

import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

@Entity(tableName = "rx_offer_resource")
data class OfferResource(
    @ColumnInfo(name = "offer_id")
    val offerId: String,
    @ColumnInfo(name = "resource")
    val resource: String
) {
    @ColumnInfo(name = "time_stamp")
    var timeStamp: Long = 0

    /**
     * Moves the current time to 23:59:59 of today in the default time zone; milliseconds are not
     * reset, so they keep their current value.
     */
    init {
        val today = Calendar.getInstance()
        today[Calendar.HOUR_OF_DAY] = 23
        today[Calendar.MINUTE] = 59
        today[Calendar.SECOND] = 59
        timeStamp = today.timeInMillis
    }

    /**
     * Parses resource again on every call and returns the integer stored under rid; a missing or
     * non-numeric value, or malformed JSON, gives 0.
     */
    fun getShowTimes(rid: String): Int {
        var showTimes = 0
        try {
            val jsonObject = JSONObject(resource)
            showTimes = jsonObject.optInt(rid, 0)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return showTimes
    }

}
