/*
 * Loads a native icon ad by passing TimerUtil.schedule a task that runs a NativeIconLoadTask with
 * the unit id, a price of 0.0 and the caller's listener.
 */
package com.alrebex.nativeicon

import com.alrebex.out.RXSdkAd
import com.alrebex.out.RXSdkAdWrapper
import com.alrebex.rcommonlib.tools.TimerUtil

class SdkNativeIconLoader : RXSdkAdWrapper() {

    override fun loadNativeIcon(unitId: String, adListener: RXSdkAd.RXNativeIconAdListener) {
        TimerUtil.schedule {
            requestIcon(unitId, adListener)
        }
    }

    private fun requestIcon(unitId: String, adListener: RXSdkAd.RXNativeIconAdListener) {
        NativeIconLoadTask(unitId, 0.0, adListener).load()
    }
}
