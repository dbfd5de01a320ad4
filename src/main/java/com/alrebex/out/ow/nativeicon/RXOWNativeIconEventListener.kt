/*
 * Offer-wall icon events; there is only one, show success.
 */
package com.alrebex.out.ow.nativeicon

import com.alrebex.out.RXAdInfo

interface RXOWNativeIconEventListener {

    fun onAdShowSuccess(adInfo: RXAdInfo)
}
