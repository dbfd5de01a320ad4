/*
 * Makes sure a splash load reports only one result, whether success, failure or timeout. All three
 * methods share one AtomicBoolean. Whichever call first wins compareAndSet gets its callback
 * posted through TimerUtil.post, and every later call returns without reporting. So a timeout that
 * fires after a success is dropped, and so is a network failure that arrives after a timeout.
 */
package com.alrebex.splash

import com.alrebex.RXError
import com.alrebex.cache.database.entity.OfferSplash
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.entity.Template
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.rcommonlib.tools.TimerUtil
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hands the result of a [SplashRequest] to the app's listener: the first result only
 * (nothing after a timeout), on the main thread.
 */
internal class SplashListenerAdapter(
    private val listener: RXSdkAd.RXSplashAdListener,
) {

    /**
     * This is never reset, so each adapter serves exactly one load.
     */
    private val reported = AtomicBoolean(false)

    fun onSuccess(offer: OfferSplash, setting: Setting, template: Template) {
        if (!reported.compareAndSet(false, true)) {
            return
        }
        // The ad object is built on the caller's thread, before posting; only the listener call is
        // deferred.
        val ad = RXSplashAdImpl(offer, setting, template)
        TimerUtil.post {
            listener.success(RXAdInfo(offer.unitId, offer.price), ad)
        }
    }

    fun onFailure(adInfo: RXAdInfo, error: RXError) {
        if (!reported.compareAndSet(false, true)) {
            return
        }
        TimerUtil.post {
            listener.failure(adInfo, error)
        }
    }

    fun onTimeout(adInfo: RXAdInfo) {
        if (!reported.compareAndSet(false, true)) {
            return
        }
        TimerUtil.post {
            listener.timeout(adInfo)
        }
    }
}
