package com.alrebex.ow.flowicon

import com.alrebex.RXError
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.out.ow.flowicon.RXOWFlowIconAd
import com.alrebex.rcommonlib.tools.TimerUtil

/** Hands the result of a flow-icon load to the host's listener, on the main thread. */
internal class FlowIconListenerAdapter(private val adListener: RXSdkAd.RXOWFlowIconAdListener) {

    /**
     * The host receives only the unit id, in a new RXAdInfo built for each result.
     */
    fun onSuccess(unitId: String, flowIconAd: RXOWFlowIconAd) {
        TimerUtil.post { adListener.success(RXAdInfo(unitId), flowIconAd) }
    }

    fun onFailure(unitId: String, error: RXError) {
        TimerUtil.post { adListener.failure(RXAdInfo(unitId), error) }
    }
}
