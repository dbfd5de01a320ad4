package com.alrebex.banner

import android.os.Handler
import android.os.Looper
import com.alrebex.cache.database.entity.OfferBanner
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.RXLogUtil

/**
 * Auto refresh of a shown banner: when the unit's Setting enables it ([Setting.arEnable] == 1), the next offer
 * is fetched [Setting.reShowTime] seconds after the current one was shown and handed to the offer callback.
 * Called on the main thread; the callback is called there too.
 */
class BannerRefreshEngine(
    private var mOffer: OfferBanner,
    private val mAdInfo: RXAdInfo
) {

    private val mHandler = Handler(Looper.getMainLooper())

    private val mSetting: Setting by lazy {
        SettingRepository.getSetting(mAdInfo.unitId) ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_BANNER)
    }

    private var mOfferCallback: ((OfferBanner) -> Unit)? = null

    private var isRefreshing = false

    private var isDestroyed = false

    // the next offer is waited for (scheduled or being requested)
    private var isLoading = false

    // an offer was handed to the callback while the banner was not visible
    private var hasUnshownOffer = false

    // drops the answers of requests started before the last stop
    private var mGeneration = 0

    private val mRefreshTask = Runnable { fetchNext() }

    fun setOfferCallback(callback: (OfferBanner) -> Unit) {
        mOfferCallback = callback
    }

    fun startRefresh() {
        if (isDestroyed || isRefreshing || mSetting.arEnable != 1 || mSetting.reShowTime <= 0) {
            return
        }
        isRefreshing = true
        scheduleNext()
    }

    fun stopRefresh() {
        isRefreshing = false
        isLoading = false
        mGeneration++
        mHandler.removeCallbacks(mRefreshTask)
    }

    fun destroy() {
        stopRefresh()
        isDestroyed = true
        mOfferCallback = null
    }

    /**
     * Whether the banner, visible again, has to [loadOffer]: an offer arrived while it was hidden,
     * or no next offer is waited for.
     */
    fun shouldLoad(): Boolean {
        return isRefreshing && (hasUnshownOffer || !isLoading)
    }

    /**
     * The banner shows [offer]: counts its impression when it came from a refresh, and waits for the next one.
     */
    fun loadOffer(offer: OfferBanner) {
        mOffer = offer
        if (hasUnshownOffer) {
            hasUnshownOffer = false
            HttpClient.pingAll(offer.impressionUrl)
        }
        if (isRefreshing && !isLoading) {
            scheduleNext()
        }
    }

    private fun scheduleNext() {
        isLoading = true
        mHandler.removeCallbacks(mRefreshTask)
        mHandler.postDelayed(mRefreshTask, mSetting.reShowTime * 1000L)
    }

    private fun fetchNext() {
        val generation = mGeneration
        val unitId = mOffer.unitId
        val price = mAdInfo.price
        TimerUtil.execute {
            val offer = BannerAdLoader.requestOffer(unitId, price) { error ->
                RXLogUtil.d("banner $unitId refresh failed: $error")
            }
            TimerUtil.post { onFetched(generation, offer) }
        }
    }

    private fun onFetched(generation: Int, offer: OfferBanner?) {
        if (generation != mGeneration || isDestroyed) {
            return
        }
        isLoading = false
        if (offer == null) {
            scheduleNext()
            return
        }
        mOffer = offer
        hasUnshownOffer = true
        mOfferCallback?.invoke(offer)
    }
}
