/*
 * Finds a rewarded video offer for a unit on a background thread. It uses the cached offer if the
 * unit's setting still counts it valid; otherwise it makes an ad request and caches the new offer.
 * The video must then be fetched before success is posted, and every outcome reaches the listener
 * on the main thread.
 */
package com.alrebex.reward

import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.RewardVideoDao
import com.alrebex.cache.database.entity.OfferRewardVideo
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.net.AdRequest
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.playercommon.business.VideoCache
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * Loads a rewarded video: the unit's cached offer while it is valid, else one from an ad request;
 * the video is fetched before the app hears of it.
 */
class RewardVideoRequest(
    private val unitId: String,
    private val price: Double,
    private val listener: RXSdkAd.RXRewardVideoAdListener
) {

    fun load() {
        TimerUtil.execute { loadOffer() }
    }

    private fun loadOffer() {
        // A unit without a setting of its own uses the default reward video setting.
        val setting = SettingRepository.getSetting(unitId)
            ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_REWARDVIDEO)
        val dao = RewardVideoDao(SdkCore.getInstance().getDatabase())
        var offer = dao.getRewardVideoByUnitId(unitId)
        if (offer != null && !offer.isCacheValid(setting)) {
            dao.removeCache(offer.unitId, offer.offerId)
            offer = null
        }
        if (offer == null) {
            // A null result ends the load here, with no call to fail from this method.
            offer = AdRequest.requestOffer(unitId, price, ::fail, ::OfferRewardVideo) ?: return
            dao.cacheRewardVideo(offer)
        }
        // A failed fetch drops the cached offer, so the next load requests a new one.
        if (!VideoCache.fetch(offer.videoUrl)) {
            dao.removeCache(offer.unitId, offer.offerId)
            return fail(RXError.VIDEO_LOAD_TIMEOUT)
        }
        val adInfo = RXAdInfo(unitId, offer.price)
        TimerUtil.post { listener.success(adInfo, RXRewardVideoAdImpl(unitId)) }
    }

    private fun fail(error: RXError) {
        TimerUtil.post { listener.failure(RXAdInfo(unitId, price), error) }
    }
}
