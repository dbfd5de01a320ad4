/*
 * Offer-wall native events: click, show, close, render failure with an RXError, and render success
 * with the View.
 */
package com.alrebex.out.ow.nativead

import android.view.View
import com.alrebex.RXError
import com.alrebex.out.RXAdInfo

interface RXOWNativeEventListener {

    fun onAdClick(adInfo: RXAdInfo)

    fun onAdShow(adInfo: RXAdInfo)

    fun onAdClose(adInfo: RXAdInfo)

    fun onRenderFail(adInfo: RXAdInfo, rxError: RXError)

    fun onRenderSuccess(view: View)
}
