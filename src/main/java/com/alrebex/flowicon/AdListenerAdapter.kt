/*
 * Adapts IconLoadTask's Callback to the app's flow icon listener. The first call of onLoaded or
 * onFailed wins an atomic flag, and every later call of either method is dropped. A loaded offer
 * is wrapped into an RXFlowIconAdImpl on the calling thread before the listener call is posted.
 */
package com.alrebex.flowicon

import com.alrebex.RXError
import com.alrebex.cache.database.entity.OfferFlowIcon
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.entity.Template
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.rcommonlib.tools.TimerUtil
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hands the result of [IconLoadTask] to the app's listener: once, on the main thread.
 */
internal class AdListenerAdapter(
    private val listener: RXSdkAd.RXFlowIconAdListener,
) : IconLoadTask.Callback {

    /**
     * compareAndSet checks and sets in one step, so two threads reporting at once still produce a
     * single listener call.
     */
    private val reported = AtomicBoolean(false)

    override fun onLoaded(offer: OfferFlowIcon, setting: Setting, template: Template) {
        if (!reported.compareAndSet(false, true)) {
            return
        }
        // Only the template's id is kept; the Template object itself is not handed to the ad.
        val ad = RXFlowIconAdImpl(offer, setting, template.templateId)
        TimerUtil.post {
            // The ad info uses the offer's own unit id and price, not the price the load was
            // requested with.
            listener.success(RXAdInfo(offer.unitId, offer.price), ad)
        }
    }

    override fun onFailed(adInfo: RXAdInfo, error: RXError) {
        if (!reported.compareAndSet(false, true)) {
            return
        }
        TimerUtil.post {
            listener.failure(adInfo, error)
        }
    }
}
