package com.alrebex.cache.database.entity

import android.text.TextUtils

import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity
import com.alrebex.rcommonlib.freeza.annotation.PrimaryKey

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Entity(tableName = "rx_offer_flowicon")
class OfferFlowIcon : OfferBase() {

    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    private var _id: Int = 0

    val id: Int
        get() = _id

    @ColumnInfo(name = "click_counts")
    var clickCounts: Int = 0

    override val preloadImageUrl: String?
        get() = if (!TextUtils.isEmpty(image)) {
            image
        } else {
            null
        }

    override fun parseJson(json: JSONObject) {

    }

    companion object {

        /**
         * Only the first array element is used; an empty array, bad JSON or an offer without image
         * all end in null after logging.
         */
        fun build(pUnitId:String, json: String): OfferFlowIcon? {
            try {
                val dataJson = JSONArray(json)
                if (dataJson.length() <= 0) {
                    return null
                }

                val offerJson = dataJson.optJSONObject(0)
                val result = OfferFlowIcon()
                // Set before fromJson, so the unitId setter runs while clickUrl and openType still
                // hold defaults.
                result.unitId = pUnitId
                result.fromJson(offerJson)
                if (TextUtils.isEmpty(result.image)) {
                    // Thrown only to reach the catch below and return null.
                    throw JSONException("Ad info app icon is empty.")
                }

                return result
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return null
        }
    }

}
