/*
 * Routes interstitial load requests from RXSdkAdWrapper to a new InterstitialLoadTask per call;
 * the overload without a price loads with a price of 0.0.
 */
package com.alrebex.interstitial

import com.alrebex.out.RXSdkAd
import com.alrebex.out.RXSdkAdWrapper

class SdkInterstitialLoader: RXSdkAdWrapper() {

    override fun loadInterstitial(
        unitId: String,
        price: Double,
        adListener: RXSdkAd.RXInterstitialAdListener
    ) {
        InterstitialLoadTask(unitId,price,adListener).load()
    }

    override fun loadInterstitial(
        unitId: String,
        adListener: RXSdkAd.RXInterstitialAdListener
    ) {
        loadInterstitial(unitId, 0.0, adListener)
    }
}
