package com.alrebex.nativead

import com.alrebex.cache.database.entity.OfferNative
import com.alrebex.cache.database.entity.Setting
import com.alrebex.net.AdRefreshEngine
import com.alrebex.out.RXAdInfo
import com.alrebex.rcommonlib.utils.RXLogUtil

/**
 * Auto refresh of a shown native view ([AdRefreshEngine]), also at once after a click: the next offer comes from
 * [NativeLoadTask.requestOffers]; a refreshed offer leaves the cache once shown.
 */
class NativeRefreshEngine(
    offer: OfferNative,
    adInfo: RXAdInfo
) : AdRefreshEngine<OfferNative>(offer, adInfo, Setting.KEY_DEF_NATIVE) {

    fun setOnOfferUpdated(callback: (OfferNative) -> Unit) {
        mOfferCallback = callback
    }

    /**
     * Fetches the next offer at once (the current one was clicked).
     */
    fun refreshNow() = fetchNow()

    /**
     * Whether the view, visible again, has to [refresh].
     */
    fun canRefresh() = isShowDue()

    /**
     * The view shows [offer]: counts its impression when it came from a refresh, and waits for the next one.
     */
    fun refresh(offer: OfferNative) = show(offer)

    override fun onRefreshedShown(offer: OfferNative) {
        // super pings the impression before the offer leaves the cache.
        super.onRefreshedShown(offer)
        NativeEventDispatcher.removeCache(offer)
    }

    override fun requestNext(unitId: String, price: Double): OfferNative? {
        // Refresh asks for one offer and only logs failures. On null the engine schedules another
        // try.
        return NativeLoadTask.requestOffers(unitId, price, 1) { errors ->
            RXLogUtil.d("native $unitId refresh failed: $errors")
        }?.firstOrNull()
    }
}
