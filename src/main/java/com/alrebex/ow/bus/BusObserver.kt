package com.alrebex.ow.bus

/**
 * A fun interface, so a lambda works. t is nullable because posts may carry null.
 */
fun interface BusObserver<T> {

    fun onChanged(t: T?)
}
