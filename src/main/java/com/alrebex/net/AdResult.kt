package com.alrebex.net

import com.alrebex.RXError
import com.alrebex.cache.database.entity.OfferBase
import org.json.JSONArray
import org.json.JSONObject

class AdResult(val requestId: String, val offers: JSONArray, val error: RXError?) {

    /**
     * The answer's first offer, made by [build] of its JSON; null after [onError] was told why there is none:
     * the request's error, [RXError.NOT_BID] when no offer came, [RXError.AD_ERROR_OFFER] when [valid] refuses it.
     */
    fun <T : Any> firstOffer(onError: (RXError) -> Unit, valid: (T) -> Boolean, build: (JSONObject) -> T): T? {
        // A request error wins over anything in the offers.
        error?.let {
            onError(it)
            return null
        }
        // A missing or non-object first entry counts as no bid.
        val offer = offers.optJSONObject(0)?.let(build)
        if (offer == null || !valid(offer)) {
            onError(if (offer == null) RXError.NOT_BID else RXError.AD_ERROR_OFFER)
            return null
        }
        return offer
    }

    /**
     * The offer [create] makes for [unitId], filled from [json], one of the answer's offers.
     */
    fun <T : OfferBase> offerOf(unitId: String, json: JSONObject, create: () -> T): T = create().apply {
        // unitId and requestId are set before fromJson runs.
        this.unitId = unitId
        requestId = this@AdResult.requestId
        fromJson(json)
    }
}
