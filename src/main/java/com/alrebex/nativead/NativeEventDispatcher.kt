/*
 * The view reports its render, show, click, close and error events here; each is logged or
 * forwarded through TimerUtil.runOnMainThread, and removeCache is shared with NativeRefreshEngine
 * for refreshed offers that get shown.
 */
package com.alrebex.nativead

import android.view.View
import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.NativeDao
import com.alrebex.cache.database.entity.OfferNative
import com.alrebex.click.ClickHandler
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXGameListener
import com.alrebex.out.nativead.RXNativeEventListener
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.RXLogUtil

/**
 * Turns what happens to a native view into the app's listener calls, always on the main thread.
 */
class NativeEventDispatcher(
    private val requestId: String,
    private val templateId: String
) {

    /**
     * Null until set; the posted blocks read it when they run, so an event whose block runs before
     * setNativeEventListener is lost.
     */
    private var mListener: RXNativeEventListener? = null

    /**
     * Handed to ClickHandler on each click; it may still be null then.
     */
    private var mGameListener: RXGameListener? = null

    fun setNativeEventListener(listener: RXNativeEventListener) {
        mListener = listener
    }

    fun setGameListener(listener: RXGameListener) {
        mGameListener = listener
    }

    fun onRender(offer: OfferNative) {
        RXLogUtil.d("native render: unit ${offer.unitId}, offer ${offer.offerId}, request $requestId, template $templateId")
    }

    fun onRendered(offer: OfferNative, view: View) {
        RXLogUtil.d("native rendered: unit ${offer.unitId}, offer ${offer.offerId}")
        TimerUtil.runOnMainThread { mListener?.onRenderSuccess(view) }
    }

    /**
     * The view is on screen: counts the impression; the offer is shown once, so it leaves the cache.
     */
    fun onAdShow(offer: OfferNative, adInfo: RXAdInfo) {
        // pingAll takes a JSON array of URLs or a single URL; the ping and the cache removal start
        // before the listener hears of the show.
        HttpClient.pingAll(offer.impressionUrl)
        removeCache(offer)
        TimerUtil.runOnMainThread { mListener?.onAdShow(adInfo) }
    }

    fun onAdClick(offer: OfferNative, adInfo: RXAdInfo) {
        TimerUtil.runOnMainThread {
            // The listener hears of the click before ClickHandler acts on it, in the same
            // main-thread block.
            mListener?.onAdClick(adInfo)
            ClickHandler.click(offer, adInfo, mGameListener)
        }
    }

    fun onAdClose(offer: OfferNative, adInfo: RXAdInfo) {
        RXLogUtil.d("native closed: unit ${offer.unitId}, offer ${offer.offerId}")
        TimerUtil.runOnMainThread { mListener?.onAdClose(adInfo) }
    }

    fun onError(offer: OfferNative, adInfo: RXAdInfo, error: RXError) {
        RXLogUtil.d("native render failed: unit ${offer.unitId}, offer ${offer.offerId}, $error")
        TimerUtil.runOnMainThread { mListener?.onRenderFail(adInfo, error) }
    }

    companion object {

        internal fun removeCache(offer: OfferNative) {
            TimerUtil.execute {
                // Deletes by uniqueId, which NativeLoadTask.requestOffers sets to a fresh UUID per
                // offer, so only this offer's row goes.
                NativeDao(SdkCore.getInstance().getDatabase()).deleteNative(offer.uniqueId)
            }
        }
    }
}
