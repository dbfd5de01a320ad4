package com.alrebex.cache.database.entity

import android.text.TextUtils

import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity
import com.alrebex.rcommonlib.freeza.annotation.PrimaryKey

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Entity(tableName = "rx_offer_splash")
class OfferSplash : OfferBase() {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private var rowId: Int = 0

    val id: Int
        get() = rowId

    /**
     * Get splash display image url
     */
    override val preloadImageUrl: String?
        get() = if (!TextUtils.isEmpty(image)) image else null


    override fun parseJson(json: JSONObject) {

    }

    companion object {
        /**
         * Returns null for an empty array, malformed JSON, or an offer without an image; the
         * JSONException thrown below is caught by the same catch, so it too ends in null.
         */
        fun build(pUnitId: String, json: String): OfferSplash? {
            try {
                val jsonArray = JSONArray(json)
                if (jsonArray.length() <= 0) {
                    return null
                }
                val result=  jsonArray.optJSONObject(0)
                val splash = OfferSplash()
                splash.unitId = pUnitId
                splash.fromJson(result)

                if (TextUtils.isEmpty(splash.image)) {
                    throw JSONException("Ad info image list is empty.")
                }
                return splash
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

    }

}
