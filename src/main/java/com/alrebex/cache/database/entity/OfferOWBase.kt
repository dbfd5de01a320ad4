/*
 * Holds the cached offer-wall fields shared by the concrete entities, each bound to a table column
 * through @ColumnInfo, and fills them from one server JSON object. parseJson stamps the unit id
 * and the current time, copies the text fields, and substitutes the append_params value into the
 * three URL templates. It then takes image fields from the first entry of image_list only.
 * offerWallImpressionUrl is a public alias over the private, column-backed load URL.
 */
package com.alrebex.cache.database.entity

import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo

import org.json.JSONArray
import org.json.JSONObject

abstract class OfferOWBase {

    @ColumnInfo(name = "cache_time")
    var cacheTime: Long = 0

    @ColumnInfo(name = "unit_id")
    var unitId = ""

    @ColumnInfo(name = "request_id")
    var requestId = ""

    @ColumnInfo(name = "ow_offer_title")
    var offerTitle: String = ""

    @ColumnInfo(name = "ow_offer_body")
    var offerBody: String = ""

    @ColumnInfo(name = "ow_unit_impression_url")
    var unitImpressionUrl: String = ""

    @ColumnInfo(name = "ow_unit_notice_url")
    var unitNoticeUrl: String = ""

    @ColumnInfo(name = "ow_load_url")
    private var offerWallLoadUrl: String = ""

    /**
     * Reads and writes the same stored value as offerWallLoadUrl, so the substituted load_url from
     * parseJson is what this returns; it has no column of its own.
     */
    var offerWallImpressionUrl: String
        get() = offerWallLoadUrl
        set(value) {
            offerWallLoadUrl = value
        }

    @ColumnInfo(name = "ow_template")
    var offerWallTemplate: String = ""

    @ColumnInfo(name = "ow_icon")
    var icon: String = ""

    @ColumnInfo(name = "ow_image_url")
    var imageUrl: String = ""

    @ColumnInfo(name = "ow_image_resolution")
    var imageResolution: String = ""

    @ColumnInfo(name = "ow_image_crid")
    var imageCrid: String = ""

    @ColumnInfo(name = "image_title")
    var imageTitle: String = ""

    @ColumnInfo(name = "image_body")
    var imageBody: String = ""

    @ColumnInfo(name = "image_cta")
    var imageCta: String = ""

    @ColumnInfo(name = "append_params")
    var appendParams: String = ""

    fun getImagesArrayToList() {
    }

    /**
     * optString returns an empty string for missing keys, so absent fields overwrite earlier
     * values with "" rather than leaving them.
     */
    fun parseJson(pUnitId: String, json: JSONObject) {
        unitId = pUnitId
        cacheTime = System.currentTimeMillis()
        offerTitle = json.optString("title")
        offerBody = json.optString("body")
        // Must be read before the three replace calls below, which insert it in place of every
        // {append_params} placeholder; for example "imp?{append_params}" with append_params "a=1"
        // becomes "imp?a=1".
        appendParams = json.optString("append_params")

        val impressionUrl = json.optString("unit_impression_url")
        unitImpressionUrl = impressionUrl.replace("{append_params}", appendParams)

        val noticeUrl = json.optString("unit_notice_url")
        unitNoticeUrl = noticeUrl.replace("{append_params}", appendParams)

        val loadUrl = json.optString("load_url")
        offerWallLoadUrl = loadUrl.replace("{append_params}", appendParams)

        offerWallTemplate = json.optString("tpl")
        icon = json.optString("icon")

        // With no image_list or an empty one, the image fields keep their current values, which
        // are "" on a new object.
        val imageArray = json.optJSONArray("image_list")
        if (imageArray != null && imageArray.length() > 0) {
            val imageObject = imageArray.optJSONObject(0)
            imageUrl = imageObject.optString("url")
            imageResolution = imageObject.optString("resolution")
            imageCrid = imageObject.optString("crid")
            imageTitle = imageObject.optString("image_title")
            imageBody = imageObject.optString("image_body")
            imageCta = imageObject.optString("image_cta")
        }
    }
}
