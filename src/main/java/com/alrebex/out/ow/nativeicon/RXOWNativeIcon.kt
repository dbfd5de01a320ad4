/*
 * Offer-wall icon: its icon resource String, a click, and one event listener.
 */
package com.alrebex.out.ow.nativeicon

interface RXOWNativeIcon {

    fun getIconResource(): String

    fun click()

    fun setRXOWNativeIconListener(listener: RXOWNativeIconEventListener)
}
