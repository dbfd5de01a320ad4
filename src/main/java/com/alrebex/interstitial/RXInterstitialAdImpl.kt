/*
 * show opens the interstitial only once per object: isReady needs an unshown object and a cached
 * offer for the unit, and a successful show registers the object with
 * InterstitialControllerFactory before starting RXInterstitialActivity.
 */
package com.alrebex.interstitial

import com.alrebex.RXError
import com.alrebex.cache.database.repository.InterstitialRepository
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXGameListener
import com.alrebex.out.interstitial.RXInterstitialAd
import com.alrebex.out.interstitial.RXInterstitialEventListener
import com.alrebex.playercommon.ui.BaseVideoActivity

class RXInterstitialAdImpl(val unitId: String) : RXInterstitialAd {

    var eventListener: RXInterstitialEventListener? = null
        private set
    var gameListener: RXGameListener? = null
        private set
    private var shown = false

    override fun setInterstitialEventListener(listener: RXInterstitialEventListener) {
        eventListener = listener
    }

    override fun setRXGameListener(listener: RXGameListener) {
        gameListener = listener
    }

    override fun isReady(): Boolean {
        return !shown && InterstitialRepository.find(unitId) != null
    }

    override fun show() {
        if (!isReady()) {
            eventListener?.onAdShowFail(RXAdInfo(unitId), RXError.CACHE_NULL)
            return
        }
        // Set before the screen starts, so a second show reports CACHE_NULL instead of opening
        // another screen.
        shown = true
        // A later ad of the same unit replaces this one in the factory.
        InterstitialControllerFactory.register(this)
        BaseVideoActivity.start(RXInterstitialActivity::class.java, unitId)
    }
}
