/*
 * Serves RXSdkAdWrapper's loadOWNative by building a fresh NativeAdLoader for each request and
 * applying the timeout before starting the load.
 */
package com.alrebex.ow.nativead

import android.content.Context
import com.alrebex.out.RXSdkAd
import com.alrebex.out.RXSdkAdWrapper

internal class SdkOWNativeLoader : RXSdkAdWrapper(){

    override fun loadOWNative(
        context: Context,
        unitId: String,
        timeout: Int,
        adListener: RXSdkAd.RXOWNativeAdListener
    ) {
        val loader = NativeAdLoader(context, unitId, adListener)
        loader.setTimeout(timeout).load()
    }
}
