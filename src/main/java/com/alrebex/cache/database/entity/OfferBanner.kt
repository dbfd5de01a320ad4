/*
 * Banner offer entity that adds a persisted adm column to the fields OfferBase fills from JSON.
 * fromJson calls this class's parseJson last, so adm is read after the shared fields.
 */
package com.alrebex.cache.database.entity

import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity

import org.json.JSONException
import org.json.JSONObject

@Entity(tableName = "rx_offer_banner")
data class OfferBanner(
    @ColumnInfo(name = "adm") var adm: String = ""
) : OfferBase() {

    fun isCacheValid(validTime: Long): Boolean {
        val currentTime = System.currentTimeMillis()
        return currentTime - cacheTime < validTime * 1000
    }

    /**
     * Valid with a non-empty adm alone, or else with offerId, image and clickUrl all non-empty.
     */
    fun isParamsValid(): Boolean {
        return adm.isNotEmpty() || (offerId.isNotEmpty() && image.isNotEmpty() && clickUrl.isNotEmpty())
    }

    override fun parseJson(json: JSONObject) {
        try {
            adm = json.getString("adm")
        } catch (e: JSONException) {
            // Keeps the previous value when "adm" is missing
        }
    }

}
