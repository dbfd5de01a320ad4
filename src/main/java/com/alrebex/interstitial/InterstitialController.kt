/*
 * Turns the interstitial player's PlayerCallback events into calls on the app's
 * RXInterstitialEventListener. Ready, shown and video start all lead to the same show step: the
 * first with a non-null offer pings impressions, removes the cached offer on a background thread
 * and reports onAdShow. Clicks go through ClickHandler with the game listener before onAdClick,
 * errors go to onAdShowFail, and close is reported once.
 */
package com.alrebex.interstitial

import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.InterstitialDao
import com.alrebex.cache.database.entity.OfferVideo
import com.alrebex.click.ClickHandler
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXGameListener
import com.alrebex.out.interstitial.RXInterstitialEventListener
import com.alrebex.playercommon.business.PlayerCallback
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * Forwards what the interstitial screen reports to the listeners the app set on its RXInterstitialAd.
 */
class InterstitialController(
    private val unitId: String,
    private val eventListener: RXInterstitialEventListener?,
    private val gameListener: RXGameListener?
) {

    /**
     * Never reset, so show and close are reported at most once per controller.
     */
    private var shown = false
    private var closed = false

    /**
     * A null offer is reported with price 0.0.
     */
    private fun adInfo(offer: OfferVideo?) = RXAdInfo(unitId, offer?.price ?: 0.0)

    private fun show(offer: OfferVideo?) {
        // A null offer does not set shown, so a later event that carries an offer can still report
        // the show.
        if (shown || offer == null) {
            return
        }
        shown = true
        HttpClient.pingAll(offer.impressionUrl)
        // An offer is shown once: the next load asks for a new one
        TimerUtil.execute {
            InterstitialDao(SdkCore.getInstance().getDatabase()).removeCache(offer.unitId, offer.offerId)
        }
        eventListener?.onAdShow(adInfo(offer))
    }

    private fun click(offer: OfferVideo) {
        ClickHandler.click(offer, adInfo(offer), gameListener)
        eventListener?.onAdClick(adInfo(offer))
    }

    private val playerCallback = object : PlayerCallback {
        override fun onReady(offer: OfferVideo?) = show(offer)

        override fun onShown(offer: OfferVideo?) = show(offer)

        override fun onVideoStart(offer: OfferVideo?) = show(offer)

        override fun onVideoComplete(offer: OfferVideo?) = Unit

        override fun onClick(offer: OfferVideo?) {
            offer?.let { click(it) }
        }

        override fun onWebClick(offer: OfferVideo, done: () -> Unit) {
            click(offer)
            // done() runs only after the click is opened and onAdClick is reported.
            done()
        }

        override fun onError(offer: OfferVideo?, error: RXError) {
            // Errors are not deduplicated: each one reaches onAdShowFail, even after a show.
            eventListener?.onAdShowFail(adInfo(offer), error)
        }

        override fun onClose(offer: OfferVideo?) {
            if (closed) {
                return
            }
            closed = true
            eventListener?.onAdClose(adInfo(offer))
        }
    }

    fun getPlayerCallback(): PlayerCallback = playerCallback
}
