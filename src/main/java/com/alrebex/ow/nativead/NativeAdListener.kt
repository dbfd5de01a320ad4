/*
 * Relays one native ad's lifecycle to the host's RXOWNativeEventListener. The listener is
 * optional: every relay is skipped while none is set. The impression and notice pings, and the
 * opening of the offer wall, happen regardless. requestId only labels error logs.
 */
package com.alrebex.ow.nativead

import android.view.View
import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.entity.OfferOWNative
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.ow.nativead.RXOWNativeEventListener
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.core.manager.OWManager
import com.alrebex.ow.core.manager.OWUnitManager
import com.alrebex.rcommonlib.utils.RXLogUtil

/**
 * Dispatches an offer-wall native view's events to the host's listener: the impression ping on show,
 * the notice ping and the offer wall on click.
 */
internal class NativeAdListener(private val requestId: String) {

    private var listener: RXOWNativeEventListener? = null

    fun setListener(listener: RXOWNativeEventListener) {
        this.listener = listener
    }

    /**
     * Nothing is done before rendering.
     */
    fun onAdRender(offer: OfferOWNative) {}

    fun onAdRendered(offer: OfferOWNative, view: View) {
        listener?.onRenderSuccess(view)
    }

    fun onAdShown(offer: OfferOWNative, adInfo: RXAdInfo) {
        // The impression is pinged before the host hears of the show.
        HttpClient.pingAll(offer.unitImpressionUrl)
        listener?.onAdShow(adInfo)
    }

    fun onAdClick(offer: OfferOWNative, adInfo: RXAdInfo) {
        // The host is told first, then the notice is pinged, then the wall opens with a config
        // built from the offer as a native ad.
        listener?.onAdClick(adInfo)
        HttpClient.pingAll(offer.unitNoticeUrl)
        val core = SdkCore.getInstance()
        // Falls back to the application context when no activity is current.
        RXWallImpl.getInstance().startOfferWall(
            core.currentActivity ?: core.context,
            OWManager.createConfig(offer, OWUnitManager.AD_TYPE_NATIVE)
        )
    }

    fun onAdClosed(offer: OfferOWNative, adInfo: RXAdInfo) {
        listener?.onAdClose(adInfo)
    }

    fun onAdError(offer: OfferOWNative, adInfo: RXAdInfo, error: RXError) {
        RXLogUtil.e("OW native error ${error.msg}, unit ${offer.unitId}, request $requestId")
        listener?.onRenderFail(adInfo, error)
    }
}
