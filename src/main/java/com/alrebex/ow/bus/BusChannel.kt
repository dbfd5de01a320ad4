package com.alrebex.ow.bus

import java.util.concurrent.CopyOnWriteArrayList

/**
 * One caller's handle on the bus key [key]: observers registered through it are removed together
 * by [unregisterAll]; posts reach every observer of the key.
 */
class BusChannel internal constructor(private val key: String) {

    /**
     * This channel's own record, so unregisterAll removes only the observers added here, not
     * others on the key.
     */
    private val registered = CopyOnWriteArrayList<BusObserver<*>>()

    @Synchronized
    fun <T> registerObserver(observer: BusObserver<T>) {
        registered.add(observer)
        BusManager.addObserver(key, observer)
    }

    /** Registers [observer] and hands it the last value posted on the key, if any. */
    fun <T> registerObserverStick(observer: BusObserver<T>) {
        // Registered before the replay, so no post between the two steps is missed.
        registerObserver(observer)
        BusManager.deliverLast(key, observer)
    }

    @Synchronized
    fun unregisterAll() {
        registered.forEach { BusManager.removeObserver(key, it) }
        registered.clear()
    }

    fun post(value: Any?) {
        BusManager.post(key, value)
    }
}
