/*
 * Loads a flow icon ad by passing a Runnable to TimerUtil.post that builds and executes an
 * IconLoadTask, with the caller's listener wrapped in an AdListenerAdapter.
 */
package com.alrebex.flowicon

import com.alrebex.out.RXSdkAd
import com.alrebex.out.RXSdkAdWrapper
import com.alrebex.rcommonlib.tools.TimerUtil

class SdkFlowIconLoader : RXSdkAdWrapper() {

    private fun loadFlowIconTask(unitId: String, adListener: RXSdkAd.RXFlowIconAdListener) {
        IconLoadTask(unitId, 0.0, AdListenerAdapter(adListener)).execute()
    }

    override fun loadFlowIcon(unitId: String, adListener: RXSdkAd.RXFlowIconAdListener) {
        TimerUtil.post {
            loadFlowIconTask(unitId, adListener)
        }
    }

}
