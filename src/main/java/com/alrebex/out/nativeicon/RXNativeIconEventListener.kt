/*
 * Native icon events: show success or failure, close, reward, and onRefresh, which passes an icon
 * resource String.
 */
package com.alrebex.out.nativeicon

import com.alrebex.RXError
import com.alrebex.out.RXAdInfo

interface RXNativeIconEventListener {

    fun onAdShowSuccess(adInfo: RXAdInfo)

    fun onAdShowFailure(adInfo: RXAdInfo, error: RXError)

    fun onClosed(adInfo: RXAdInfo)

    fun onRefresh(adInfo: RXAdInfo, iconResource: String)

    fun onRewarded(adInfo: RXAdInfo)
}
