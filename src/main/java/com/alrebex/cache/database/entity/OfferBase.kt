/*
 * Shared base for the cached offer entities: persisted columns, a JSON mapper, and the AdOffer
 * hooks that pass offer data on. fromJson stamps cacheTime, fills the common fields, picks one
 * image entry and its texts, then calls the subclass parseJson last. Setting unitId appends a
 * req_times parameter to clickUrl for some open types, so the result depends on whether unitId is
 * set before or after clickUrl and openType. Cache checks compare the cacheTime stamp against a
 * lifetime given in seconds.
 */
package com.alrebex.cache.database.entity

import android.content.Context

import com.alrebex.SdkCore
import com.alrebex.bean.AdInfo
import com.alrebex.cache.database.repository.RequestTimesProvider
import com.alrebex.cache.database.repository.ResourceRepository
import com.alrebex.click.bean.AdOffer
import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo

import org.json.JSONException
import org.json.JSONObject

abstract class OfferBase :  AdOffer {

    @ColumnInfo(name = "rating")
    var rating: Double = 0.0

    @ColumnInfo(name = "cache_time")
    var cacheTime: Long = 0

    @ColumnInfo(name = "open_type")
    var openType: Int = 0

    @ColumnInfo(name = "interactive_type")
    var interactiveType: Int = 0

    @ColumnInfo(name = "price")
    var price: Double = 0.0

    @ColumnInfo(name = "unit_id")
    var unitId: String = ""
        set(value) {
            // Every assignment, repeats included, runs appendRequestTimes after storing the value,
            // so it sees the new unitId and the current openType and clickUrl.
            field = value
            appendRequestTimes()
        }

    @ColumnInfo(name = "request_id")
    var requestId = ""

    @ColumnInfo(name = "offer_id")
    var offerId = ""

    @ColumnInfo(name = "title")
    var title = ""

    @ColumnInfo(name = "desc")
    var desc = ""

    @ColumnInfo(name = "icon")
    var icon = ""

    @ColumnInfo(name = "cta")
    var cta = ""

    @ColumnInfo(name = "package_name")
    var packageName = ""

    @ColumnInfo(name = "image")
    var image = ""

    @ColumnInfo(name = "click_url")
    var clickUrl = ""

    @ColumnInfo(name = "impression_url")
    var impressionUrl = ""

    @ColumnInfo(name = "notice_url")
    var noticeUrl = ""

    var templateId = ""

    @ColumnInfo(name = "rid")
    var rid = ""

    private fun appendRequestTimes() {
        // Only open types 0, 4 and 8 get the parameter; the unit's count is appended with a
        // leading & to whatever clickUrl holds at that moment.
        if (openType in listOf(0, 4, 8)) {
            clickUrl += "&req_times=${RequestTimesProvider.getRequestTimes(unitId)}"
        }
    }

    fun fromJson(json: JSONObject) {
        try {
            // Stamped at parse time; isCacheValid measures age from here.
            cacheTime = System.currentTimeMillis()
            offerId = json.optString("id")
            icon = json.optString("icon")
            // Without a default, optDouble gives NaN when rating is absent.
            rating = json.optDouble("rating")
            packageName = json.optString("package_name")
            clickUrl = json.optString("click_url")
            // A missing open_type becomes 2, while a missing interactive_type below becomes 0.
            openType = json.optInt("open_type", 2)

            // Arrays are stored as JSON text; an absent array leaves the previous value.
            json.optJSONArray("impression_url")?.let {
                impressionUrl = it.toString()
            }
            json.optJSONArray("notice_url")?.let {
                noticeUrl = it.toString()
            }

            interactiveType = json.optInt("interactive_type")
            price = json.optDouble("price", 0.0)

            // Without image_list, image and the texts keep prior values. Interactive types other
            // than 1 and 2 take the first entry's url and the offer's top-level texts; types 1 and
            // 2 take texts from an image entry.
            json.optJSONArray("image_list")?.let { imageList ->
                if (interactiveType != 1
                    && interactiveType != 2
                ) {
                    imageList.optJSONObject(0)?.let { item ->
                        item.optString("url")?.let {
                            image = it
                        }
                    }

                    title = json.optString("title")
                    desc = json.optString("body")
                    cta = json.optString("cta")
                } else if (imageList.length() > 1) {
                    // Relies on offerId read above. The entry with the fewest show times wins,
                    // e.g. crids a, b, c shown 5, 2, 7 times pick index 1; ties keep the earlier
                    // index, entries without crid are skipped, and index 0 stays if none has one.
                    val resource = ResourceRepository.getResource(offerId = offerId)
                    val offerImageObj: JSONObject?
                    if (resource != null) {
                        // Find the smallest exposure
                        var minArrayIdx = 0
                        var minExposure = Integer.MAX_VALUE
                        for (i in 0 until imageList.length()) {
                            val item = imageList.optJSONObject(i)
                            val rid = item.optString("crid", "")
                            if (rid.isNotEmpty()) {
                                val exposure = resource.getShowTimes(rid)
                                if (exposure < minExposure) {
                                    minExposure = exposure
                                    minArrayIdx = i
                                }
                            }
                        }
                        offerImageObj = imageList.optJSONObject(minArrayIdx)
                    } else {
                        offerImageObj = imageList.optJSONObject(0)
                    }
                    offerImageObj?.let { item ->
                        image = item.optString("url")
                        title = item.optString("image_title")
                        desc = item.optString("image_body")
                        cta = item.optString("image_cta")
                        rid = item.optString("crid")
                    }
                } else {
                    // A single entry supplies image and texts, but rid is not set here.
                    imageList.optJSONObject(0)?.let { item ->
                        image = item.optString("url")
                        title = item.optString("image_title")
                        desc = item.optString("image_body")
                        cta = item.optString("image_cta")
                    }
                }
            }

            // Runs after the shared fields, so subclasses see them filled.
            this.parseJson(json)
        } catch (e : JSONException){
            // Logs and keeps whatever fields were assigned before the failure.
            e.printStackTrace()
        }
    }

    override fun getApplicationContext(): Context {
        return SdkCore.getInstance().getSdkContext()
    }

    override fun getOtherContent(): String{
        return ""
    }

    override fun getAdInfo(): AdInfo {
        // A new view per call whose getters read the live fields, so later changes show through.
        return object : AdInfo {

            override fun getOfferId(): String {
                return this@OfferBase.offerId
            }

            override fun getUniqueId(): String {
                // Unit id plus the current millisecond, e.g. u1 at 1000 gives u1_1000, so each
                // call differs.
                return "${this@OfferBase.unitId}_${System.currentTimeMillis()}"
            }

            override fun getPackageName(): String {
                return this@OfferBase.packageName
            }

            override fun getClickJumpType(): Int {
                return openType
            }

            override fun getClickJumpUrl(): String {
                return this@OfferBase.clickUrl
            }

            override fun getOfferType(): Int {
                return this@OfferBase.interactiveType
            }

            override fun isWebviewSpider(): Boolean {
                return true
            }
        }
    }

    override fun getUa(): String {
        return ""
    }

    fun isCacheValid(setting: Setting): Boolean {
        val currentTime = System.currentTimeMillis()
        // adCacheTime is in seconds; e.g. 300 keeps the offer valid while it is under 300000 ms
        // old.
        return currentTime - cacheTime < setting.adCacheTime * 1000
    }

    /**
     * The image URL to preload, if any.
     */
    open val preloadImageUrl: String?
        get() = null

    abstract fun parseJson(json: JSONObject)

}
