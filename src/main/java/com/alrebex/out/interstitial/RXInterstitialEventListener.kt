/*
 * Interstitial events: click, close, show, and a show failure that also carries an RXError.
 */
package com.alrebex.out.interstitial

import com.alrebex.RXError
import com.alrebex.out.RXAdInfo

interface RXInterstitialEventListener {

    fun onAdClick(adInfo: RXAdInfo)

    fun onAdClose(adInfo: RXAdInfo)

    fun onAdShow(adInfo: RXAdInfo)

    fun onAdShowFail(adInfo: RXAdInfo, rxError: RXError)
}
