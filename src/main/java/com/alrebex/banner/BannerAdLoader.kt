package com.alrebex.banner

import android.content.Context
import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.BannerDao
import com.alrebex.cache.database.entity.OfferBanner
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.net.AdRequest
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.RXLogUtil

/**
 * Loads a banner: the unit's cached offer while it is valid, else one from an ad request.
 * The work runs off the main thread; the listener hears of it on the main thread.
 */
class BannerAdLoader(
    private val context: Context,
    private val unitId: String,
    private val price: Double,
    private val listener: RXSdkAd.RXBannerAdListener
) {

    /**
     * Returns at once; loadOffer runs on TimerUtil's worker.
     */
    fun load() {
        TimerUtil.execute { loadOffer() }
    }

    private fun loadOffer() {
        // Falls back to the default banner setting when the unit has none.
        val setting = SettingRepository.getSetting(unitId)
            ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_BANNER)
        val dao = BannerDao(SdkCore.getInstance().getDatabase())
        var cached = dao.getBannerByUnitId(unitId)
        // A cached offer that has expired under the unit's adCacheTime, or whose fields are no
        // longer valid, is deleted, and a fresh one is requested.
        if (cached != null && !(cached.isCacheValid(setting.adCacheTime) && cached.isParamsValid())) {
            dao.deleteBanner(cached.offerId, cached.unitId)
            cached = null
        }
        // When the request fails, fail has already told the listener, so nothing more is done.
        val offer = cached ?: requestOffer(unitId, price, ::fail) ?: return
        TimerUtil.post {
            // Reports the offer's price, not the one asked for.
            listener.success(RXAdInfo(unitId, offer.price), RXBannerView(offer.requestId, offer, context))
        }
    }

    private fun fail(error: RXError) {
        RXLogUtil.d("banner $unitId load failed: $error")
        // With no offer, the failure reports the requested price.
        TimerUtil.post { listener.failure(RXAdInfo(unitId, price), error) }
    }

    companion object {

        /**
         * Blocking: asks the ad server for one offer of the unit and stores it;
         * null after [onError] was told why there is none.
         */
        internal fun requestOffer(unitId: String, price: Double, onError: (RXError) -> Unit): OfferBanner? =
            AdRequest.requestOffer(unitId, price, onError, ::OfferBanner, OfferBanner::isParamsValid)
                ?.also { BannerDao(SdkCore.getInstance().getDatabase()).updateOrAddBanner(it) }
    }
}
