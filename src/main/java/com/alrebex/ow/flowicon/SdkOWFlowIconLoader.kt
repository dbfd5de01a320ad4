/*
 * Loads a flow icon ad for a unit by building a request inside TimerUtil.execute, wrapping the
 * caller's listener in an adapter.
 */
package com.alrebex.ow.flowicon

import com.alrebex.out.RXSdkAd
import com.alrebex.out.RXSdkAdWrapper
import com.alrebex.rcommonlib.tools.TimerUtil

class SdkOWFlowIconLoader: RXSdkAdWrapper(){

    override fun loadOWFlowIcon(unitId: String, adListener: RXSdkAd.RXOWFlowIconAdListener) {
        TimerUtil.execute {
            val request = OWFlowIconRequest(unitId, FlowIconListenerAdapter(adListener))
            request.load()
        }
    }

}
