/*
 * Adds video, tracking and end-card fields to OfferBase and fills them in parseJson; the class is
 * open so other entities can extend it.
 */
package com.alrebex.cache.database.entity

import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo

import org.json.JSONObject

open class OfferVideo : OfferBase() {
    @ColumnInfo(name = "end_card_id")
    var endCardId = 0

    @ColumnInfo(name = "video_url")
    var videoUrl: String = ""

    @ColumnInfo(name = "ad_tracking")
    var adTracking: String = ""

    @ColumnInfo(name = "end_card")
    var endCard: String = ""

    @ColumnInfo(name = "end_card_cta")
    var endCardCta: String = ""

    override fun parseJson(json: JSONObject) {
        videoUrl = json.optString("video_url")
        val tracking = json.optJSONObject("ad_tracking")
        // Kept as serialized JSON text only when ad_tracking is an object; otherwise the previous
        // value stays.
        tracking?.let { adTracking = it.toString() }
        endCard = json.optString("endcard")
        // optInt yields 0 when the key is missing or not numeric.
        endCardId = json.optInt("endcard_id")
        // interactiveType 1 or 2 takes endcard_cta; any other value falls back to the plain cta
        // field.
        endCardCta = if (interactiveType == 1 || interactiveType == 2) {
            json.optString("endcard_cta")
        } else {
            json.optString("cta")
        }
    }
}
