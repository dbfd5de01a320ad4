/*
 * Turns the player's callbacks into calls on the app's listeners, guarding each event with a flag
 * so it reaches the app at most once. The show counts on the first of onReady, onShown or
 * onVideoStart that carries an offer. The reward needs onVideoComplete first, and closing grants
 * any pending reward before onAdClose.
 */
package com.alrebex.reward

import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.RewardVideoDao
import com.alrebex.cache.database.entity.OfferVideo
import com.alrebex.click.ClickHandler
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXGameListener
import com.alrebex.out.reward.RXRewardVideoEventListener
import com.alrebex.playercommon.business.PlayerCallback
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * A rewarded video being shown: what its screen reports goes to the listeners the app set.
 * The reward goes out once, when the video has played to its end.
 */
class RewardVideoController(
    val unitId: String,
    private val eventListener: RXRewardVideoEventListener?,
    private val gameListener: RXGameListener?,
    val closeAlertText: String?
) {

    private var shown = false
    private var completed = false
    private var rewarded = false
    private var closed = false

    /**
     * The price is 0.0 when the player passes no offer.
     */
    private fun adInfo(offer: OfferVideo?) = RXAdInfo(unitId, offer?.price ?: 0.0)

    private fun show(offer: OfferVideo?) {
        // A null offer does not set shown, so a later callback that carries an offer still counts
        // as the show.
        if (shown || offer == null) {
            return
        }
        shown = true
        HttpClient.pingAll(offer.impressionUrl)
        // An offer is shown once: the next load asks for a new one
        TimerUtil.execute {
            RewardVideoDao(SdkCore.getInstance().getDatabase()).removeCache(offer.unitId, offer.offerId)
        }
        eventListener?.onAdShow(adInfo(offer))
    }

    private fun reward(offer: OfferVideo?) {
        // Nothing is rewarded before the video completes, and a second call after the reward does
        // nothing.
        if (!completed || rewarded) {
            return
        }
        rewarded = true
        eventListener?.onRewarded(adInfo(offer))
    }

    private fun close(offer: OfferVideo?) {
        // The reward check runs before the closed guard, so a completed video reports onRewarded
        // before onAdClose.
        reward(offer)
        if (closed) {
            return
        }
        closed = true
        eventListener?.onAdClose(adInfo(offer))
    }

    private fun click(offer: OfferVideo) {
        ClickHandler.click(offer, adInfo(offer), gameListener)
        eventListener?.onAdClick(adInfo(offer))
    }

    val adController: PlayerCallback = object : PlayerCallback {
        override fun onReady(offer: OfferVideo?) = show(offer)

        override fun onShown(offer: OfferVideo?) = show(offer)

        override fun onVideoStart(offer: OfferVideo?) = show(offer)

        override fun onVideoComplete(offer: OfferVideo?) {
            completed = true
            reward(offer)
        }

        override fun onClick(offer: OfferVideo?) {
            offer?.let { click(it) }
        }

        // done is called only after the click has been handled and reported.
        override fun onWebClick(offer: OfferVideo, done: () -> Unit) {
            click(offer)
            done()
        }

        override fun onError(offer: OfferVideo?, error: RXError) {
            // Errors have no flag guarding them, so each one reaches the app.
            eventListener?.onAdShowFail(adInfo(offer), error)
        }

        override fun onClose(offer: OfferVideo?) = close(offer)

        // A granted reward takes the same path as a close.
        override fun onRewardGranted(offer: OfferVideo?) = close(offer)
    }
}
