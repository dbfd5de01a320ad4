/*
 * Native ad events have the banner's shape; onRenderSuccess hands over the rendered View without
 * an RXAdInfo.
 */
package com.alrebex.out.nativead

import android.view.View
import com.alrebex.RXError
import com.alrebex.out.RXAdInfo

interface RXNativeEventListener {

    fun onAdClick(adInfo: RXAdInfo)

    fun onAdClose(adInfo: RXAdInfo)

    fun onAdShow(adInfo: RXAdInfo)

    fun onRenderFail(adInfo: RXAdInfo, rxError: RXError)

    fun onRenderSuccess(view: View)
}
