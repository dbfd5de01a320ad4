/*
 * The rewarded video ad handed to the app. It can be shown once, and only while the unit has a
 * cached offer. Showing registers a RewardVideoController holding the app's listeners for the
 * unit, then starts the video screen, which finds that controller by unit id.
 */
package com.alrebex.reward

import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.repository.OfferRewardVideoRepository
import com.alrebex.open.R
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXGameListener
import com.alrebex.out.reward.RXRewardVideoAd
import com.alrebex.out.reward.RXRewardVideoEventListener
import com.alrebex.playercommon.ui.BaseVideoActivity

class RXRewardVideoAdImpl(private val unitId: String) : RXRewardVideoAd {

    private var eventListener: RXRewardVideoEventListener? = null
    private var gameListener: RXGameListener? = null
    private var shown = false

    override fun setRewardVideoEventListener(listener: RXRewardVideoEventListener) {
        eventListener = listener
    }

    override fun setRXGameListener(listener: RXGameListener) {
        gameListener = listener
    }

    override fun isReady(): Boolean {
        return !shown && OfferRewardVideoRepository.findRewardVideo(unitId) != null
    }

    override fun show() {
        if (!isReady()) {
            // CACHE_NULL is reported both when no offer is cached and when this ad was already
            // shown.
            eventListener?.onAdShowFail(RXAdInfo(unitId), RXError.CACHE_NULL)
            return
        }
        shown = true
        val closeAlertText = SdkCore.getInstance().getContext().getString(R.string.roulax_video_close_alert_text)
        // Registered before the screen starts so the screen can find it; it replaces any earlier
        // controller of the same unit.
        RewardVideoControllerManager.putController(RewardVideoController(unitId, eventListener, gameListener, closeAlertText))
        BaseVideoActivity.start(RXRewardVideoActivity::class.java, unitId)
    }
}
