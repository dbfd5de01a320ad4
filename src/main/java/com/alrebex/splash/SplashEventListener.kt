package com.alrebex.splash

import com.alrebex.RXError
import com.alrebex.out.RXAdInfo

/**
 * What [RXSplashView] reports to the splash ad that built it.
 */
interface SplashEventListener {

    /**
     * Reported once the view is on screen; the splash ad then counts its offer as used.
     */
    fun onShowSuccess(info: RXAdInfo)

    fun onShowFailure(info: RXAdInfo, error: RXError)

    fun onClick(info: RXAdInfo)

    fun onDismiss(info: RXAdInfo, isSkip: Boolean)

    fun onShake(info: RXAdInfo)
}
