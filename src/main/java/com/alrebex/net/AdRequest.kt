package com.alrebex.net

import com.alrebex.Const
import com.alrebex.RXError
import com.alrebex.cache.database.entity.OfferBase
import com.alrebex.cache.database.repository.RequestTimesProvider
import com.alrebex.rcommonlib.utils.RXLogUtil
import com.alrebex.tools.BaseInfoProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * The ad request to [Const.ApiUrls.RX_AD_URl]. Blocking: never call it on the main thread.
 */
object AdRequest {

    fun requestOffers(unitId: String, price: Double = 0.0, count: Int = 1): AdResult {
        // Counted before sending, so failed requests count as well.
        val reqTimes = RequestTimesProvider.updateRequestTimes(unitId)
        val body = JSONObject(BaseInfoProvider.baseInfoMap)
        body.put("unit_id", unitId)
        body.put("count", count)
        body.put("price", price)
        body.put(Const.Params.REQ_TIMES, reqTimes)

        val answer = HttpClient.postJson(Const.ApiUrls.RX_AD_URl, body)
        // A missing or non-zero "code" is treated as a server error, as is no answer at all. The
        // request id may then be empty.
        if (answer == null || answer.optInt("code", -1) != 0) {
            RXLogUtil.d("ad request of $unitId failed: $answer")
            return AdResult(answer?.optString("request_id") ?: "", JSONArray(), RXError.SERVE_ERROR)
        }
        // A missing "data" array becomes empty, which callers report as NOT_BID.
        val offers = answer.optJSONArray("data") ?: JSONArray()
        return AdResult(answer.optString("request_id"), offers, null)
    }

    /**
     * Blocking: one offer of the unit ([AdResult.firstOffer]), made by [create] and filled from the answer.
     */
    fun <T : OfferBase> requestOffer(
        unitId: String,
        price: Double,
        onError: (RXError) -> Unit,
        create: () -> T,
        valid: (T) -> Boolean = { true }
    ): T? {
        // Asks for one offer, at the given price.
        val result = requestOffers(unitId, price)
        return result.firstOffer(onError, valid) { result.offerOf(unitId, it, create) }
    }

    /**
     * Blocking: the offer [build] makes of the JSON of the unit's offers (null: none it can show), its image
     * fetched ahead; null after [onError] was told why there is none: the request's error, [RXError.NOT_BID]
     * when no offer came, else [RXError.AD_ERROR_OFFER].
     */
    fun <T : OfferBase> requestImageOffer(
        unitId: String,
        price: Double,
        onError: (RXError) -> Unit,
        build: (String) -> T?
    ): T? {
        val result = requestOffers(unitId, price)
        // The request's error comes first. An empty answer is NOT_BID, and only then is the answer
        // built.
        val error = result.error ?: RXError.NOT_BID.takeIf { result.offers.length() == 0 }
        // build gets the text of the whole offers array, not a single offer.
        val offer = if (error == null) build(result.offers.toString()) else null
        if (offer == null) {
            onError(error ?: RXError.AD_ERROR_OFFER)
            return null
        }
        offer.requestId = result.requestId
        HttpClient.prefetchImage(offer.image)
        return offer
    }
}
