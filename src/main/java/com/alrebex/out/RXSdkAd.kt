/*
 * Declares one load call per ad format and the listener each call answers on. A load takes a unit
 * id and a listener, and reports back through success with the loaded ad object or through failure
 * with an RXError; both carry an RXAdInfo. The loaded object is then driven through its own
 * interface (render, show, isReady), and its events go to a separate event listener set on it.
 */
package com.alrebex.out

import android.content.Context
import com.alrebex.RXError
import com.alrebex.out.banner.RXBannerAd
import com.alrebex.out.flowicon.RXFlowIconAd
import com.alrebex.out.interstitial.RXInterstitialAd
import com.alrebex.out.nativead.RXNativeAd
import com.alrebex.out.nativeicon.RXNativeIconAd
import com.alrebex.out.ow.flowicon.RXOWFlowIconAd
import com.alrebex.out.ow.nativead.RXOWNativeAd
import com.alrebex.out.ow.nativeicon.RXOWNativeIcon
import com.alrebex.out.reward.RXRewardVideoAd
import com.alrebex.out.splash.RXSplashAd

interface RXSdkAd {

    fun loadInterstitial(unitId: String, adListener: RXInterstitialAdListener)

    /**
     * Same call with a price Double added; interstitial, reward video, native, splash and banner
     * each have this pair of overloads.
     */
    fun loadInterstitial(unitId: String, price: Double, adListener: RXInterstitialAdListener)

    fun loadRewardVideo(unitId: String, adListener: RXRewardVideoAdListener)

    fun loadRewardVideo(unitId: String, price: Double, adListener: RXRewardVideoAdListener)

    /**
     * Needs a Context and a layout Int besides the unit id, and answers with a list of ads instead
     * of one.
     */
    fun loadNative(context: Context, unitId: String, layout: Int, adListener: RXNativeAdListener)

    fun loadNative(
        context: Context,
        unitId: String,
        layout: Int,
        price: Double,
        adListener: RXNativeAdListener
    )

    /**
     * ttl is an Int taken with the unit id; this listener can end in timeout as well as in success
     * or failure.
     */
    fun loadSplash(unitId: String, ttl: Int, adListener: RXSplashAdListener)

    fun loadSplash(unitId: String, ttl: Int, price: Double, adListener: RXSplashAdListener)

    fun loadBanner(context: Context, unitId: String, adListener: RXBannerAdListener)

    fun loadBanner(context: Context, unitId: String, price: Double, adListener: RXBannerAdListener)

    /**
     * The flow icon, native icon and offer-wall loads have no price overload.
     */
    fun loadFlowIcon(unitId: String, adListener: RXFlowIconAdListener)

    fun loadOWFlowIcon(unitId: String, adListener: RXOWFlowIconAdListener)

    fun loadOWNativeIcon(unitId: String, adListener: RXOWNativeIconAdListener)

    fun loadNativeIcon(unitId: String, adListener: RXNativeIconAdListener)

    fun loadOWNative(context: Context, unitId: String, layout: Int, adListener: RXOWNativeAdListener)

    interface RXBannerAdListener {
        fun success(adInfo: RXAdInfo, bannerAd: RXBannerAd)

        fun failure(adInfo: RXAdInfo, error: RXError)
    }

    interface RXFlowIconAdListener {
        fun success(adInfo: RXAdInfo, flowIconAd: RXFlowIconAd)

        fun failure(adInfo: RXAdInfo, error: RXError)
    }

    interface RXInterstitialAdListener {
        fun success(adInfo: RXAdInfo, interstitialAd: RXInterstitialAd)

        fun failure(adInfo: RXAdInfo, error: RXError)
    }

    interface RXNativeIconAdListener {
        fun success(adInfo: RXAdInfo, nativeIconAd: RXNativeIconAd)

        fun failure(adInfo: RXAdInfo, error: RXError)
    }

    interface RXRewardVideoAdListener {
        fun success(adInfo: RXAdInfo, rewardVideoAd: RXRewardVideoAd)

        fun failure(adInfo: RXAdInfo, error: RXError)
    }

    interface RXOWNativeIconAdListener {
        fun success(adInfo: RXAdInfo, nativeIcon: RXOWNativeIcon)

        fun failure(adInfo: RXAdInfo, error: RXError)
    }

    interface RXOWFlowIconAdListener {
        fun success(adInfo: RXAdInfo, flowIconAd: RXOWFlowIconAd)

        fun failure(adInfo: RXAdInfo, error: RXError)
    }

    interface RXSplashAdListener {
        fun success(adInfo: RXAdInfo, splashAd: RXSplashAd)

        fun failure(adInfo: RXAdInfo, error: RXError)

        fun timeout(adInfo: RXAdInfo)
    }

    /**
     * success gets every loaded RXNativeAd as a list, and failure gets a list of RXError.
     */
    interface RXNativeAdListener {
        fun success(adInfo: RXAdInfo, nativeAds: List<RXNativeAd>)

        fun failure(adInfo: RXAdInfo, errors: List<RXError>)
    }

    /**
     * Offer-wall native loads also answer in lists, with RXOWNativeAd items.
     */
    interface RXOWNativeAdListener {
        fun success(adInfo: RXAdInfo, nativeAds: List<RXOWNativeAd>)

        fun failure(adInfo: RXAdInfo, errors: List<RXError>)
    }
}
