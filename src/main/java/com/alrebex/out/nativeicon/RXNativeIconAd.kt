/*
 * A native icon: read its icon resource String, report a click or an impression, and attach
 * listeners.
 */
package com.alrebex.out.nativeicon

import com.alrebex.out.RXGameListener

interface RXNativeIconAd {

    fun getIconResource(): String

    fun click()

    fun onImpression()

    fun setRXNativeIconListener(listener: RXNativeIconEventListener)

    fun setRXGameListener(listener: RXGameListener)
}
