package com.alrebex.interstitial

import java.util.concurrent.ConcurrentHashMap

/**
 * Hands the interstitial screen of a unit the controller of the ad that was shown for it.
 */
object InterstitialControllerFactory {

    /**
     * Keyed by unit id: showing a second ad of the same unit replaces the first, so its screen
     * gets the later ad's listeners.
     */
    private val ads = ConcurrentHashMap<String, RXInterstitialAdImpl>()

    fun register(ad: RXInterstitialAdImpl) {
        ads[ad.unitId] = ad
    }

    /**
     * For a unit with no registered ad, the controller gets null listeners.
     */
    fun create(unitId: String): InterstitialController {
        val ad = ads[unitId]
        return InterstitialController(unitId, ad?.eventListener, ad?.gameListener)
    }
}
