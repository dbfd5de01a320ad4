/*
 * Reward video events: the interstitial set (click, close, show, show failure) plus onRewarded.
 */
package com.alrebex.out.reward

import com.alrebex.RXError
import com.alrebex.out.RXAdInfo

interface RXRewardVideoEventListener {

    fun onAdClick(adInfo: RXAdInfo)

    fun onAdClose(adInfo: RXAdInfo)

    fun onAdShow(adInfo: RXAdInfo)

    fun onAdShowFail(adInfo: RXAdInfo, rxError: RXError)

    fun onRewarded(adInfo: RXAdInfo)
}
