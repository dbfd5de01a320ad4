package com.alrebex.nativeicon

import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.NativeIconDao
import com.alrebex.cache.database.entity.OfferNativeIcon
import com.alrebex.cache.database.entity.Setting
import com.alrebex.click.ClickHandler
import com.alrebex.core.interactivead.listener.WebBrowserListener
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXGameListener
import com.alrebex.out.nativeicon.RXNativeIconAd
import com.alrebex.out.nativeicon.RXNativeIconEventListener
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.RXLogUtil

/**
 * The native icon ad handed to the app, which draws the icon itself from [getIconResource].
 * Its calls may come from any thread (the Unity bridge calls them directly): the work and the
 * listener calls run on the main thread. When the unit's Setting enables refresh ([Setting.arEnable] == 1),
 * a click replaces the offer by the next one, reported through [RXNativeIconEventListener.onRefresh].
 */
internal class RXNativeIconAdImpl(
    offer: OfferNativeIcon,
    private val setting: Setting,
    private val price: Double
) : RXNativeIconAd {

    /**
     * Volatile because getIconResource may be called from any thread while refresh replaces the
     * offer on the main thread.
     */
    @Volatile
    private var mOffer: OfferNativeIcon = offer

    @Volatile
    private var mListener: RXNativeIconEventListener? = null

    @Volatile
    private var mGameListener: RXGameListener? = null

    // the impression of the current offer was counted
    private var hasImpression = false

    // onAdShowSuccess of the current offer was reported
    private var hasReportedShow = false

    private var isLoadingNext = false

    private fun adInfo(offer: OfferNativeIcon) = RXAdInfo(offer.unitId, offer.price)

    override fun getIconResource(): String {
        return mOffer.image
    }

    override fun onImpression() {
        TimerUtil.runOnMainThread {
            if (hasImpression) {
                return@runOnMainThread
            }
            hasImpression = true
            // Captured so the ping and the deletion target the same offer even if a refresh swaps
            // mOffer meanwhile.
            val offer = mOffer
            HttpClient.pingAll(offer.impressionUrl)
            // An offer is shown once: the next load asks for a new one
            TimerUtil.execute {
                NativeIconDao(SdkCore.getInstance().getDatabase()).deleteNativeIcon(offer.offerId, offer.unitId)
            }
            reportShow(offer)
        }
    }

    // Once per offer, to the listener set by then: the Unity bridge sets it only when it clicks
    private fun reportShow(offer: OfferNativeIcon) {
        // With no listener set, the show is not marked, so the click or impression after the
        // listener is set reports it.
        val listener = mListener ?: return
        if (!hasReportedShow) {
            hasReportedShow = true
            listener.onAdShowSuccess(adInfo(offer))
        }
    }

    override fun click() {
        TimerUtil.runOnMainThread {
            // Captured so the browser callbacks report the clicked offer, even after a refresh has
            // replaced it.
            val offer = mOffer
            val context = SdkCore.getInstance().getCurrentActivity() ?: SdkCore.getInstance().getContext()
            ClickHandler.click(context, offer, object : WebBrowserListener {
                override fun onInteractiveShowSuccess() {
                    TimerUtil.runOnMainThread { mGameListener?.onGameShow(adInfo(offer)) }
                }

                override fun onClickInteractive() {
                    TimerUtil.runOnMainThread { mGameListener?.onGameStart(adInfo(offer)) }
                }

                override fun onRewarded() {
                    TimerUtil.runOnMainThread { mListener?.onRewarded(adInfo(offer)) }
                }

                override fun onAdClosed() {
                    TimerUtil.runOnMainThread { mListener?.onClosed(adInfo(offer)) }
                }
            })
            // A click also counts as a show, because the Unity bridge sets the listener only when
            // it clicks.
            reportShow(offer)
            if (setting.arEnable == 1) {
                loadNextOffer()
            }
        }
    }

    override fun setRXNativeIconListener(listener: RXNativeIconEventListener) {
        mListener = listener
    }

    override fun setRXGameListener(listener: RXGameListener) {
        mGameListener = listener
    }

    private fun loadNextOffer() {
        // Repeated clicks during a request start no second one.
        if (isLoadingNext) {
            return
        }
        isLoadingNext = true
        // Read on the main thread before handing the work to a worker.
        val unitId = mOffer.unitId
        TimerUtil.execute {
            val next = NativeIconLoadTask.requestOffer(unitId, price) { error ->
                RXLogUtil.d("native icon $unitId refresh failed: $error")
            }
            TimerUtil.post {
                // A failed request keeps the current offer, and the next click tries again.
                isLoadingNext = false
                if (next != null) {
                    mOffer = next
                    // The new offer gets its own impression ping and its own show report.
                    hasImpression = false
                    hasReportedShow = false
                    mListener?.onRefresh(adInfo(next), next.image)
                }
            }
        }
    }
}
