/*
 * Implements each RXSdkAd load method with an empty body, so a subclass overrides only the ad
 * formats it serves and gets silent no-ops for the rest. Interstitial, reward video, native,
 * splash and banner each come as a pair, one overload without a price and one with it. No body
 * here calls its listener, so a caller of a method that is not overridden never gets a callback.
 */
package com.alrebex.out

import android.content.Context

/**
 * Open so concrete loaders, such as SdkNativeIconLoader for native icons, can extend it.
 */
open class RXSdkAdWrapper : RXSdkAd {
    override fun loadInterstitial(unitId: String, adListener: RXSdkAd.RXInterstitialAdListener) {
    }

    /**
     * Overriding only the priced overload leaves the unpriced one empty, so a subclass must
     * override each overload that callers will use.
     */
    override fun loadInterstitial(
        unitId: String,
        price: Double,
        adListener: RXSdkAd.RXInterstitialAdListener
    ) {
    }

    override fun loadRewardVideo(unitId: String, adListener: RXSdkAd.RXRewardVideoAdListener) {
    }

    override fun loadRewardVideo(
        unitId: String,
        price: Double,
        adListener: RXSdkAd.RXRewardVideoAdListener
    ) {
    }

    override fun loadNative(
        context: Context,
        unitId: String,
        layout: Int,
        adListener: RXSdkAd.RXNativeAdListener
    ) {
    }

    override fun loadNative(
        context: Context,
        unitId: String,
        layout: Int,
        price: Double,
        adListener: RXSdkAd.RXNativeAdListener
    ) {
    }

    override fun loadSplash(
        unitId: String,
        ttl: Int,
        adListener: RXSdkAd.RXSplashAdListener
    ) {
    }

    override fun loadSplash(
        unitId: String,
        ttl: Int,
        price: Double,
        adListener: RXSdkAd.RXSplashAdListener
    ) {
    }

    override fun loadBanner(
        context: Context,
        unitId: String,
        adListener: RXSdkAd.RXBannerAdListener
    ) {
    }

    override fun loadBanner(
        context: Context,
        unitId: String,
        price: Double,
        adListener: RXSdkAd.RXBannerAdListener
    ) {
    }

    override fun loadFlowIcon(
        unitId: String,
        adListener: RXSdkAd.RXFlowIconAdListener
    ) {
    }

    override fun loadOWFlowIcon(
        unitId: String,
        adListener: RXSdkAd.RXOWFlowIconAdListener
    ) {
    }

    override fun loadOWNativeIcon(
        unitId: String,
        adListener: RXSdkAd.RXOWNativeIconAdListener
    ) {
    }

    override fun loadNativeIcon(unitId: String, adListener: RXSdkAd.RXNativeIconAdListener) {
    }

    override fun loadOWNative(
        context: Context,
        unitId: String,
        layout: Int,
        adListener: RXSdkAd.RXOWNativeAdListener
    ) {
    }
}
