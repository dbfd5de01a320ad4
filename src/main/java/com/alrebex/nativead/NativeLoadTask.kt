package com.alrebex.nativead

import android.content.Context
import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.NativeDao
import com.alrebex.cache.database.entity.OfferNative
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.net.AdRequest
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.RXLogUtil
import java.util.UUID

/**
 * Loads [count] native ads: the unit's cached offers while enough of them are valid, else an ad request
 * asking for [count] offers. The work runs off the main thread; the listener hears of it on the main thread,
 * with one [RXNativeView] per offer.
 */
class NativeLoadTask(
    private val context: Context,
    private val unitId: String,
    private val price: Double,
    private val listener: RXSdkAd.RXNativeAdListener
) {

    private var count = 1

    fun setCount(count: Int): NativeLoadTask {
        // Zero or negative counts become 1, so setCount(0) loads one ad.
        this.count = if (count > 0) count else 1
        return this
    }

    fun load() {
        TimerUtil.execute { loadOffers() }
    }

    private fun loadOffers() {
        val setting = SettingRepository.getSetting(unitId)
            ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_NATIVE)
        val dao = NativeDao(SdkCore.getInstance().getDatabase())
        val cached = ArrayList<OfferNative>()
        // Invalid offers are deleted while scanning, so the next load does not see them again.
        dao.getNativeByUnitId(unitId)?.forEach { offer ->
            if (offer.isCacheValid(setting.adCacheTime) && offer.isParamsValid()) {
                cached.add(offer)
            } else {
                dao.deleteNative(offer.uniqueId)
            }
        }
        // If the cache holds fewer offers than asked, all of them come from a request and the
        // cached ones stay stored. With count 3 and 2 cached offers, 3 are requested.
        val offers = if (cached.size >= count) cached.take(count) else requestOffers(unitId, price, count, ::fail) ?: return
        TimerUtil.post {
            // offers is never empty here: cached.size >= count >= 1, and requestOffers returns
            // null rather than an empty list.
            listener.success(
                RXAdInfo(unitId, offers[0].price),
                offers.map { RXNativeView(it.requestId, it, context) }
            )
        }
    }

    private fun fail(errors: List<RXError>) {
        RXLogUtil.d("native $unitId load failed: $errors")
        TimerUtil.post { listener.failure(RXAdInfo(unitId, price), errors) }
    }

    companion object {

        /**
         * Blocking: asks the ad server for [count] offers of the unit and stores the valid ones, each under
         * its own unique id; null after [onError] was told why there is none.
         */
        internal fun requestOffers(
            unitId: String,
            price: Double,
            count: Int,
            onError: (List<RXError>) -> Unit
        ): List<OfferNative>? {
            val result = AdRequest.requestOffers(unitId, price, count)
            result.error?.let {
                onError(listOf(it))
                return null
            }
            // A missing "data" array also ends up here, as an empty array.
            if (result.offers.length() == 0) {
                onError(listOf(RXError.NOT_BID))
                return null
            }
            val dao = NativeDao(SdkCore.getInstance().getDatabase())
            val offers = ArrayList<OfferNative>()
            val errors = ArrayList<RXError>()
            for (i in 0 until result.offers.length()) {
                val offer = result.offers.optJSONObject(i)?.let { json ->
                    result.offerOf(unitId, json) { OfferNative(UUID.randomUUID().toString()) }
                }
                if (offer == null || !offer.isParamsValid()) {
                    errors.add(RXError.AD_ERROR_OFFER)
                    continue
                }
                dao.updateOrAddNative(offer)
                offers.add(offer)
            }
            // Errors are reported only when no offer is usable. Out of 3 offers with 1 invalid, 2
            // come back and the error is dropped, so the list may be shorter than count.
            if (offers.isEmpty()) {
                onError(errors)
                return null
            }
            return offers
        }
    }
}
