/*
 * Native icon offer entity that restates OfferBase's context, other-content and getUa overrides
 * and adds its own cache and completeness checks.
 */
package com.alrebex.cache.database.entity

import android.content.Context

import com.alrebex.SdkCore
import com.alrebex.rcommonlib.freeza.annotation.Entity

import org.json.JSONObject

@Entity(tableName = "rx_offer_native_icon")
class OfferNativeIcon : OfferBase() {

    override fun getApplicationContext(): Context {
        return SdkCore.getInstance().getSdkContext()
    }

    override fun getOtherContent(): String {
        return ""
    }

    override fun getUa(): String {
        return ""
    }

    fun isCacheValid(validTime: Long): Boolean {
        val currentTime = System.currentTimeMillis()
        // validTime is in seconds: the offer stays valid while cacheTime is less than validTime
        // times 1000 ms in the past.
        return currentTime - cacheTime < validTime * 1000
    }

    fun isParamsValid(): Boolean {
        // Requires offerId as well as image and clickUrl, unlike the OfferNative check.
        return offerId.isNotEmpty() && image.isNotEmpty() && clickUrl.isNotEmpty()
    }

    override fun parseJson(json: JSONObject) {

    }

}
