package com.alrebex.net

import android.os.Handler
import android.os.Looper
import com.alrebex.cache.database.entity.OfferBase
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.out.RXAdInfo
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * Auto refresh of a shown ad view: when the unit's Setting enables it ([Setting.arEnable] == 1), the next offer
 * ([requestNext]) is fetched [Setting.reShowTime] seconds after the current one was shown, or at once
 * ([fetchNow]), and handed to [mOfferCallback]. Called on the main thread; the callback is called there too.
 */
abstract class AdRefreshEngine<T : OfferBase>(
    private var mOffer: T,
    private val mAdInfo: RXAdInfo,
    private val defaultSettingKey: String
) {

    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Read on first use, so a Setting stored after construction still applies.
     */
    private val mSetting: Setting by lazy {
        SettingRepository.getSetting(mAdInfo.unitId) ?: SettingRepository.getDefaultSetting(defaultSettingKey)
    }

    protected var mOfferCallback: ((T) -> Unit)? = null

    private var isRefreshing = false

    private var isDestroyed = false

    // the next offer is waited for (scheduled or being requested)
    private var isLoading = false

    // a request for the next offer is running
    private var isFetching = false

    // an offer was handed to the callback while the view was not visible
    private var hasUnshownOffer = false

    // drops the answers of requests started before the last stop
    private var mGeneration = 0

    private val mRefreshTask = Runnable { fetchNext() }

    /**
     * Blocking, off the main thread: the unit's next offer, null when there is none.
     */
    protected abstract fun requestNext(unitId: String, price: Double): T?

    fun startRefresh() {
        // Refresh needs arEnable 1 and a positive reShowTime. With 0 or less it never starts.
        if (isDestroyed || isRefreshing || mSetting.arEnable != 1 || mSetting.reShowTime <= 0) {
            return
        }
        isRefreshing = true
        scheduleNext()
    }

    fun stopRefresh() {
        isRefreshing = false
        isLoading = false
        isFetching = false
        // A request still running answers with the old generation, and onFetched drops it.
        mGeneration++
        mHandler.removeCallbacks(mRefreshTask)
    }

    /**
     * Stops for good: no refresh starts again and the callback is dropped.
     */
    protected fun release() {
        stopRefresh()
        isDestroyed = true
        mOfferCallback = null
    }

    /**
     * Fetches the next offer at once.
     */
    protected fun fetchNow() {
        // Does nothing while stopped or while a request is already running.
        if (!isRefreshing || isFetching) {
            return
        }
        mHandler.removeCallbacks(mRefreshTask)
        isLoading = true
        fetchNext()
    }

    /**
     * Whether the view, visible again, has to [show] its offer: an offer arrived while it was hidden,
     * or no next offer is waited for.
     */
    protected fun isShowDue(): Boolean {
        return isRefreshing && (hasUnshownOffer || !isLoading)
    }

    /**
     * The view shows [offer]: counts its impression when it came from a refresh, and waits for the next one.
     */
    protected fun show(offer: T) {
        mOffer = offer
        if (hasUnshownOffer) {
            hasUnshownOffer = false
            onRefreshedShown(offer)
        }
        // While a next offer is awaited, the timer keeps its course.
        if (isRefreshing && !isLoading) {
            scheduleNext()
        }
    }

    /**
     * An offer that came from a refresh is shown: its impression is counted.
     */
    protected open fun onRefreshedShown(offer: T) {
        HttpClient.pingAll(offer.impressionUrl)
    }

    private fun scheduleNext() {
        isLoading = true
        mHandler.removeCallbacks(mRefreshTask)
        // reShowTime is in seconds: 30 schedules the fetch 30 000 ms later.
        mHandler.postDelayed(mRefreshTask, mSetting.reShowTime * 1000L)
    }

    private fun fetchNext() {
        // Captured on the main thread. The worker only calls requestNext.
        val generation = mGeneration
        val unitId = mOffer.unitId
        val price = mAdInfo.price
        isFetching = true
        TimerUtil.execute {
            val offer = requestNext(unitId, price)
            TimerUtil.post { onFetched(generation, offer) }
        }
    }

    private fun onFetched(generation: Int, offer: T?) {
        // A release during the request also drops the answer.
        if (generation != mGeneration || isDestroyed) {
            return
        }
        isFetching = false
        isLoading = false
        if (offer == null) {
            // When no offer comes, the same delay applies before the next try.
            scheduleNext()
            return
        }
        mOffer = offer
        // The impression is pinged only when the view shows it (show), not on arrival.
        hasUnshownOffer = true
        mOfferCallback?.invoke(offer)
    }
}
