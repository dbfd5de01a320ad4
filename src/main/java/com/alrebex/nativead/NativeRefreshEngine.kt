package com.alrebex.nativead

import android.os.Handler
import android.os.Looper
import com.alrebex.cache.database.entity.OfferNative
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.RXLogUtil

/**
 * Auto refresh of a shown native view: when the unit's Setting enables it ([Setting.arEnable] == 1), the next
 * offer is fetched [Setting.reShowTime] seconds after the current one was shown, or at once after a click,
 * and handed to the offer callback. Called on the main thread; the callback is called there too.
 */
class NativeRefreshEngine(
    private var mOffer: OfferNative,
    private val mAdInfo: RXAdInfo
) {

    private val mHandler = Handler(Looper.getMainLooper())

    private val mSetting: Setting by lazy {
        SettingRepository.getSetting(mAdInfo.unitId) ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_NATIVE)
    }

    private var mOnOfferUpdated: ((OfferNative) -> Unit)? = null

    private var isRefreshing = false

    // the next offer is waited for (scheduled or being requested)
    private var isLoading = false

    // a request for the next offer is running
    private var isFetching = false

    // an offer was handed to the callback while the view was not visible
    private var hasUnshownOffer = false

    // drops the answers of requests started before the last stop
    private var mGeneration = 0

    private val mRefreshTask = Runnable { fetchNext() }

    fun setOnOfferUpdated(callback: (OfferNative) -> Unit) {
        mOnOfferUpdated = callback
    }

    fun startRefresh() {
        if (isRefreshing || mSetting.arEnable != 1 || mSetting.reShowTime <= 0) {
            return
        }
        isRefreshing = true
        scheduleNext()
    }

    fun stopRefresh() {
        isRefreshing = false
        isLoading = false
        isFetching = false
        mGeneration++
        mHandler.removeCallbacks(mRefreshTask)
    }

    /**
     * Fetches the next offer at once (the current one was clicked).
     */
    fun refreshNow() {
        if (!isRefreshing || isFetching) {
            return
        }
        mHandler.removeCallbacks(mRefreshTask)
        isLoading = true
        fetchNext()
    }

    /**
     * Whether the view, visible again, has to [refresh]: an offer arrived while it was hidden,
     * or no next offer is waited for.
     */
    fun canRefresh(): Boolean {
        return isRefreshing && (hasUnshownOffer || !isLoading)
    }

    /**
     * The view shows [offer]: counts its impression when it came from a refresh, and waits for the next one.
     */
    fun refresh(offer: OfferNative) {
        mOffer = offer
        if (hasUnshownOffer) {
            hasUnshownOffer = false
            HttpClient.pingAll(offer.impressionUrl)
            NativeEventDispatcher.removeCache(offer)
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
        isFetching = true
        TimerUtil.execute {
            val offer = NativeLoadTask.requestOffers(unitId, price, 1) { errors ->
                RXLogUtil.d("native $unitId refresh failed: $errors")
            }?.firstOrNull()
            TimerUtil.post { onFetched(generation, offer) }
        }
    }

    private fun onFetched(generation: Int, offer: OfferNative?) {
        if (generation != mGeneration) {
            return
        }
        isFetching = false
        isLoading = false
        if (offer == null) {
            scheduleNext()
            return
        }
        mOffer = offer
        hasUnshownOffer = true
        mOnOfferUpdated?.invoke(offer)
    }
}
