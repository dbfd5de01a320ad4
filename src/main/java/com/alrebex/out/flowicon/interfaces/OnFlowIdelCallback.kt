/*
 * One callback that hands the implementer a single Boolean, isIdel.
 */
package com.alrebex.out.flowicon.interfaces

interface OnFlowIdelCallback {

    fun onIdel(isIdel: Boolean)
}
