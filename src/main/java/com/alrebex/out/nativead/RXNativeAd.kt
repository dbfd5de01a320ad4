/*
 * One loaded native ad: render it, with event and game listeners set separately.
 */
package com.alrebex.out.nativead

import com.alrebex.out.RXGameListener

interface RXNativeAd {

    fun render()

    fun setRXNativeListener(pRXNativeEventListener: RXNativeEventListener)

    fun setRXGameListener(listener: RXGameListener)
}
