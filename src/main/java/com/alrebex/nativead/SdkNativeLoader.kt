/*
 * Routes native ad load requests from RXSdkAdWrapper to a new NativeLoadTask per call, carrying
 * the requested ad count.
 */
package com.alrebex.nativead

import android.content.Context
import com.alrebex.out.RXSdkAd
import com.alrebex.out.RXSdkAdWrapper

class SdkNativeLoader : RXSdkAdWrapper() {

    override fun loadNative(
        context: Context,
        unitId: String,
        count: Int,
        price: Double,
        adListener: RXSdkAd.RXNativeAdListener
    ) {
        NativeLoadTask(context,unitId,price,adListener).setCount(count).load()
    }

    override fun loadNative(
        context: Context,
        unitId: String,
        count: Int,
        adListener: RXSdkAd.RXNativeAdListener
    ) {
        // Without a price, the load goes ahead with a price of 0.0.
        loadNative(context, unitId, count, 0.0, adListener)
    }

}
