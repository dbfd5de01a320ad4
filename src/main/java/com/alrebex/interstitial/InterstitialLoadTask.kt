/*
 * load only hands loadOffer to TimerUtil.execute; loadOffer picks an offer, fetches its media, and
 * then reports through fail or success, both posted with TimerUtil.post.
 */
package com.alrebex.interstitial

import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.InterstitialDao
import com.alrebex.cache.database.entity.OfferInterstitial
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.cache.database.repository.TemplateRepository
import com.alrebex.net.AdRequest
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.playercommon.business.VideoCache
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.utils.AdUtils

/**
 * Loads an interstitial: the unit's cached offer while it is valid, else one from an ad request;
 * its video (or image) is fetched before the app hears of it.
 */
class InterstitialLoadTask(
    private val unitId: String,
    private val price: Double,
    private val listener: RXSdkAd.RXInterstitialAdListener
) {

    fun load() {
        TimerUtil.execute { loadOffer() }
    }

    private fun loadOffer() {
        val setting = SettingRepository.getSetting(unitId)
            ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_INTERSTITIAL)
        val dao = InterstitialDao(SdkCore.getInstance().getDatabase())
        var offer = dao.getInterstitialByUnitId(unitId)
        // An expired offer is deleted so it cannot be served again, and the request path takes
        // over.
        if (offer != null && !offer.isCacheValid(setting)) {
            dao.removeCache(offer.unitId, offer.offerId)
            offer = null
        }
        if (offer == null) {
            // A null here means AdResult.firstOffer has already called fail with the reason, so
            // returning ends the load.
            offer = AdRequest.requestOffer(unitId, price, ::fail, ::OfferInterstitial) ?: return
            dao.cacheInterstitial(offer)
        }
        if (AdUtils.usesVideoPlayer(TemplateRepository.getTemplate(unitId).templateId, offer.image)) {
            // A video that could not be fetched leaves the offer unusable, so its row is dropped
            // and the load fails.
            if (!VideoCache.fetch(offer.videoUrl)) {
                dao.removeCache(offer.unitId, offer.offerId)
                return fail(RXError.VIDEO_LOAD_TIMEOUT)
            }
        } else {
            // The prefetch result is ignored: success is reported even when the image did not
            // load.
            HttpClient.prefetchImage(offer.image)
        }
        val adInfo = RXAdInfo(unitId, offer.price)
        TimerUtil.post { listener.success(adInfo, RXInterstitialAdImpl(unitId)) }
    }

    private fun fail(error: RXError) {
        TimerUtil.post { listener.failure(RXAdInfo(unitId, price), error) }
    }
}
