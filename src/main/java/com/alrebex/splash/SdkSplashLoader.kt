/*
 * Entry point for splash loading. The overload without a price passes 0.00; the request is built
 * with the listener wrapped in SplashListenerAdapter and loaded inside TimerUtil.execute rather
 * than directly on the caller.
 */
package com.alrebex.splash

import com.alrebex.out.RXSdkAd
import com.alrebex.out.RXSdkAdWrapper
import com.alrebex.rcommonlib.tools.TimerUtil

class SdkSplashLoader : RXSdkAdWrapper() {

    override fun loadSplash(
        unitId: String,
        timeOut: Int,
        adListener: RXSdkAd.RXSplashAdListener
    ) {
        loadSplash(unitId, timeOut, 0.00, adListener)
    }

    override fun loadSplash(
        unitId: String,
        timeOut: Int,
        price: Double,
        adListener: RXSdkAd.RXSplashAdListener
    ) {
        TimerUtil.execute {
            SplashRequest(unitId, timeOut, price, SplashListenerAdapter(adListener)).load()
        }
    }
}
