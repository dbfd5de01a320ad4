package com.alrebex.ow.nativead

import com.alrebex.cache.database.entity.OfferOWNative
import com.alrebex.out.RXAdInfo
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * Fetches the next offer of a shown native view's unit (its offer-wall load URL and parameters are
 * used once): [refresh] requests it in the background and [onRefreshed] receives it on the main thread,
 * unless [release] came first.
 */
internal class RefreshEngine(
    private val offer: OfferOWNative,
    private val adInfo: RXAdInfo,
    private val onRefreshed: (OfferOWNative) -> Unit
) {

    @Volatile
    private var released = false

    @Volatile
    private var refreshing = false

    fun refresh() {
        // At most one refresh runs at a time. Calls made during one, or after release, are
        // ignored.
        if (released || refreshing) return
        refreshing = true
        TimerUtil.execute {
            try {
                // Errors are ignored, so a failed refresh keeps the current offer.
                val fresh = NativeAdLoader.requestOffer(adInfo.unitId) {} ?: return@execute
                TimerUtil.post {
                    // Checked again on the main thread, since release may come while the request
                    // runs.
                    if (!released) {
                        onRefreshed(fresh)
                    }
                }
            } finally {
                // Cleared even when the request returns null or throws, so the next refresh can
                // start.
                refreshing = false
            }
        }
    }

    fun release() {
        released = true
    }
}
