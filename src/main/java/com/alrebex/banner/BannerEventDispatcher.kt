/*
 * Relays a banner view's events to the host. onLoaded, onShown, onClick, onClose and onError each
 * post the matching RXBannerEventListener call through TimerUtil.runOnMainThread, while onRender
 * only logs. The listener and the game listener stay unset until their setters run, and events
 * before then reach no listener. onShown also pings the offer's impression URLs, and onClick
 * passes the offer to ClickHandler.
 */
package com.alrebex.banner

import android.view.View
import com.alrebex.RXError
import com.alrebex.cache.database.entity.OfferBanner
import com.alrebex.click.ClickHandler
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXGameListener
import com.alrebex.out.banner.RXBannerEventListener
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.RXLogUtil

/**
 * Turns what happens to a banner view into the app's listener calls, always on the main thread.
 */
class BannerEventDispatcher(
    private val requestId: String,
    private val templateId: String
) {

    /**
     * Nullable and read with ?. at each call, so an event with no listener set is dropped.
     */
    private var mListener: RXBannerEventListener? = null

    private var mGameListener: RXGameListener? = null

    fun setListener(listener: RXBannerEventListener) {
        mListener = listener
    }

    fun setGameListener(listener: RXGameListener) {
        mGameListener = listener
    }

    fun onRender(offer: OfferBanner) {
        RXLogUtil.d("banner render: unit ${offer.unitId}, offer ${offer.offerId}, request $requestId, template $templateId")
    }

    fun onLoaded(offer: OfferBanner, view: View) {
        RXLogUtil.d("banner rendered: unit ${offer.unitId}, offer ${offer.offerId}")
        TimerUtil.runOnMainThread { mListener?.onRenderSuccess(view) }
    }

    fun onShown(offer: OfferBanner, adInfo: RXAdInfo) {
        // The impression ping goes out whether or not a listener is set; only the callback needs
        // one.
        HttpClient.pingAll(offer.impressionUrl)
        TimerUtil.runOnMainThread { mListener?.onAdShow(adInfo) }
    }

    fun onClick(offer: OfferBanner, adInfo: RXAdInfo) {
        TimerUtil.runOnMainThread {
            // In the same main-thread task the host hears onAdClick first, then ClickHandler gets
            // the click with the game listener, which may still be null.
            mListener?.onAdClick(adInfo)
            ClickHandler.click(offer, adInfo, mGameListener)
        }
    }

    fun onClose(offer: OfferBanner, adInfo: RXAdInfo, reason: String?) {
        RXLogUtil.d("banner closed: unit ${offer.unitId}, offer ${offer.offerId}, reason $reason")
        TimerUtil.runOnMainThread { mListener?.onAdClose(adInfo) }
    }

    fun onError(offer: OfferBanner, adInfo: RXAdInfo, error: RXError) {
        RXLogUtil.d("banner render failed: unit ${offer.unitId}, offer ${offer.offerId}, $error")
        TimerUtil.runOnMainThread { mListener?.onRenderFail(adInfo, error) }
    }
}
