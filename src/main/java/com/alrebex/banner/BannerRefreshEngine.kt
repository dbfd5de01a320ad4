package com.alrebex.banner

import com.alrebex.cache.database.entity.OfferBanner
import com.alrebex.cache.database.entity.Setting
import com.alrebex.net.AdRefreshEngine
import com.alrebex.out.RXAdInfo
import com.alrebex.rcommonlib.utils.RXLogUtil

/**
 * Auto refresh of a shown banner ([AdRefreshEngine]): the next offer comes from [BannerAdLoader.requestOffer].
 */
class BannerRefreshEngine(
    offer: OfferBanner,
    adInfo: RXAdInfo
) : AdRefreshEngine<OfferBanner>(offer, adInfo, Setting.KEY_DEF_BANNER) {

    /**
     * A later call replaces the earlier callback.
     */
    fun setOfferCallback(callback: (OfferBanner) -> Unit) {
        mOfferCallback = callback
    }

    fun destroy() = release()

    /**
     * Whether the banner, visible again, has to [loadOffer].
     */
    fun shouldLoad() = isShowDue()

    /**
     * The banner shows [offer]: counts its impression when it came from a refresh, and waits for the next one.
     */
    fun loadOffer(offer: OfferBanner) = show(offer)

    /**
     * Refresh failures are only logged here; the app's listener is not told.
     */
    override fun requestNext(unitId: String, price: Double): OfferBanner? {
        return BannerAdLoader.requestOffer(unitId, price) { error ->
            RXLogUtil.d("banner $unitId refresh failed: $error")
        }
    }
}
