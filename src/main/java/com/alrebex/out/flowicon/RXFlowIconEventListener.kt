/*
 * Flow icon lifecycle: created or failed to create, shown or failed to show, hidden, dismissed,
 * clicked and rewarded; both failures carry an RXError.
 */
package com.alrebex.out.flowicon

import com.alrebex.RXError
import com.alrebex.out.RXAdInfo

interface RXFlowIconEventListener {

    fun onClick(adInfo: RXAdInfo)

    fun onCreated(adInfo: RXAdInfo)

    fun onCreateError(adInfo: RXAdInfo, rxError: RXError)

    fun onShow(adInfo: RXAdInfo)

    fun onShowFailure(adInfo: RXAdInfo, rxError: RXError)

    fun onHide(adInfo: RXAdInfo)

    fun onDismiss(adInfo: RXAdInfo)

    fun onRewarded(adInfo: RXAdInfo)
}
