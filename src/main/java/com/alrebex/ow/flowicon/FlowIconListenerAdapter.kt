package com.alrebex.ow.flowicon

import com.alrebex.RXError
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.out.ow.flowicon.RXOWFlowIconAd
import com.alrebex.rcommonlib.tools.TimerUtil
import java.util.concurrent.atomic.AtomicBoolean

/** Hands the one result of a flow-icon load to the host's listener, on the main thread. */
internal class FlowIconListenerAdapter(private val adListener: RXSdkAd.RXOWFlowIconAdListener) {

    private val done = AtomicBoolean(false)

    fun onSuccess(unitId: String, flowIconAd: RXOWFlowIconAd) {
        if (done.compareAndSet(false, true)) {
            TimerUtil.post { adListener.success(RXAdInfo(unitId), flowIconAd) }
        }
    }

    fun onFailure(unitId: String, error: RXError) {
        if (done.compareAndSet(false, true)) {
            TimerUtil.post { adListener.failure(RXAdInfo(unitId), error) }
        }
    }
}
