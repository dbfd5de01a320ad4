/*
 * A banner loading entry point: both overloads create a BannerAdLoader and start it, and the
 * overload without a price passes 0.0.
 */
package com.alrebex.banner

import android.content.Context
import com.alrebex.out.RXSdkAd
import com.alrebex.out.RXSdkAdWrapper

class SdkBannerLoader : RXSdkAdWrapper() {

    override fun loadBanner(context: Context, unitId: String, adListener: RXSdkAd.RXBannerAdListener) {
        loadBanner(context, unitId, 0.0, adListener)
    }

    override fun loadBanner(context: Context, unitId: String, price: Double, adListener: RXSdkAd.RXBannerAdListener) {
        BannerAdLoader(context, unitId, price, adListener).load()
    }
}
