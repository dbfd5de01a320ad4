/*
 * Serves loadOWNativeIcon by handing the work to TimerUtil.execute, so each request's new
 * NativeIconLoader is created and started inside that task rather than directly in the caller's
 * invocation.
 */
package com.alrebex.ow.nativeicon

import com.alrebex.out.RXSdkAd
import com.alrebex.out.RXSdkAdWrapper
import com.alrebex.rcommonlib.tools.TimerUtil

class SdkOWNativeIconLoader : RXSdkAdWrapper() {

    private fun startIconLoad(unitId: String, adListener: RXSdkAd.RXOWNativeIconAdListener){
        NativeIconLoader(unitId, adListener).load()
    }
    
    override fun loadOWNativeIcon(unitId: String, adListener: RXSdkAd.RXOWNativeIconAdListener) {
        TimerUtil.execute {
            startIconLoad(unitId, adListener)
        }
    }
}
