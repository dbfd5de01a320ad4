/*
 * Native offer entity with an extra unique_id column, reusing OfferBase parsing with an empty
 * parseJson hook.
 */
package com.alrebex.cache.database.entity

import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity

import org.json.JSONObject

@Entity(tableName = "rx_offer_native")
class OfferNative(@ColumnInfo(name = "unique_id") val uniqueId: String): OfferBase() {

    fun isCacheValid(validTime: Long): Boolean {
        val currentTime = System.currentTimeMillis()
        return currentTime - cacheTime < validTime * 1000
    }

    fun isParamsValid(): Boolean {
        // Needs only image and clickUrl; offerId may be empty.
        return image.isNotEmpty() && clickUrl.isNotEmpty()
    }

    override fun parseJson(json: JSONObject) {

    }

}
