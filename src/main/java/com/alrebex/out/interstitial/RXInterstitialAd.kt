/*
 * A loaded interstitial: set its event and game listeners, check isReady, then show it.
 */
package com.alrebex.out.interstitial

import com.alrebex.out.RXGameListener

interface RXInterstitialAd {

    fun setInterstitialEventListener(listener: RXInterstitialEventListener)

    fun setRXGameListener(listener: RXGameListener)

    fun isReady(): Boolean

    fun show()
}
