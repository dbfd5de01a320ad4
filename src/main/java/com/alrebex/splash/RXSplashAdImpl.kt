/*
 * Bundles a cached splash offer with its setting and template. While the offer is unshown and
 * still valid, each getSplashView call builds a new RXSplashView. When the view reports a
 * successful show, the offer is marked shown, its impression URLs are pinged and it is deleted
 * from the cache on a background thread, so isReady is false from then on.
 */
package com.alrebex.splash

import android.app.Activity
import android.view.View
import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.SplashDao
import com.alrebex.cache.database.entity.OfferSplash
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.entity.Template
import com.alrebex.click.ClickHandler
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.splash.RXSplashAd
import com.alrebex.out.splash.RXSplashEventListener
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * The splash ad handed to the app: builds the [RXSplashView] of its offer and turns the view's
 * events into the app's [RXSplashEventListener] calls. An offer is shown once.
 */
internal class RXSplashAdImpl(
    private val offer: OfferSplash,
    private val setting: Setting,
    private val template: Template,
) : RXSplashAd {

    /**
     * Read when each event arrives, so it may be set after the view is built.
     */
    override var eventListener: RXSplashEventListener? = null

    @Volatile
    private var isShown = false

    override fun isReady(): Boolean {
        return !isShown && offer.isCacheValid(setting)
    }

    override fun getSplashView(activity: Activity): View? {
        if (!isReady()) {
            return null
        }
        return RXSplashView(setting, template, activity).apply {
            bindOffer(offer)
            renderView()
            setEventListener(ViewEventListener(activity))
        }
    }

    private inner class ViewEventListener(private val activity: Activity) : SplashEventListener {

        override fun onShowSuccess(info: RXAdInfo) {
            isShown = true
            HttpClient.pingAll(offer.impressionUrl)
            TimerUtil.execute {
                SplashDao(SdkCore.getInstance().getDatabase()).deleteOfferByOfferId(offer.offerId, offer.unitId)
            }
            eventListener?.onShowSuccess(info)
        }

        override fun onShowFailure(info: RXAdInfo, error: RXError) {
            eventListener?.onShowFailure(info, error)
        }

        override fun onClick(info: RXAdInfo) {
            // The click is handled with the activity the view was built for.
            ClickHandler.click(activity, offer)
            eventListener?.onClick(info)
        }

        /**
         * isSkip is not passed on, so the app hears the same onDismiss either way.
         */
        override fun onDismiss(info: RXAdInfo, isSkip: Boolean) {
            eventListener?.onDismiss(info)
        }

        // a shake counts as a click
        override fun onShake(info: RXAdInfo) {
            onClick(info)
        }
    }
}
