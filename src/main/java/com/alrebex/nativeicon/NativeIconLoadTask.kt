package com.alrebex.nativeicon

import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.NativeIconDao
import com.alrebex.cache.database.entity.OfferNativeIcon
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.net.AdRequest
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.RXLogUtil

/**
 * Loads a native icon: the unit's cached offer while it is valid, else one from an ad request.
 * The work runs off the main thread; the listener hears of it on the main thread.
 */
class NativeIconLoadTask(
    private val unitId: String,
    private val price: Double,
    private val listener: RXSdkAd.RXNativeIconAdListener
) {

    fun load() {
        TimerUtil.execute { loadOffer() }
    }

    private fun loadOffer() {
        val setting = SettingRepository.getSetting(unitId)
            ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_NATIVE_ICON)
        val dao = NativeIconDao(SdkCore.getInstance().getDatabase())
        var cached = dao.getNativeIconByUnitId(unitId)
        // An offer expired by the unit's cache time, or with invalid params, is deleted and a new
        // one is requested.
        if (cached != null && !(cached.isCacheValid(setting.adCacheTime) && cached.isParamsValid())) {
            dao.deleteNativeIcon(cached.offerId, cached.unitId)
            cached = null
        }
        // Null from requestOffer means fail was already called.
        val offer = cached ?: requestOffer(unitId, price, ::fail) ?: return
        TimerUtil.post {
            // The ad keeps the price asked for, and its refreshes request offers at that price.
            listener.success(RXAdInfo(unitId, offer.price), RXNativeIconAdImpl(offer, setting, price))
        }
    }

    private fun fail(error: RXError) {
        RXLogUtil.d("native icon $unitId load failed: $error")
        TimerUtil.post { listener.failure(RXAdInfo(unitId, price), error) }
    }

    companion object {

        /**
         * Blocking: asks the ad server for one offer of the unit and stores it;
         * null after [onError] was told why there is none.
         */
        internal fun requestOffer(unitId: String, price: Double, onError: (RXError) -> Unit): OfferNativeIcon? =
            AdRequest.requestOffer(unitId, price, onError, ::OfferNativeIcon, OfferNativeIcon::isParamsValid)
                ?.also { NativeIconDao(SdkCore.getInstance().getDatabase()).updateOrAddNativeIcon(it) }
    }
}
