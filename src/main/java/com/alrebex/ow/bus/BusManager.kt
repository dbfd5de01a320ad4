/*
 * BusChannel handles created by channel register observers in per-key Slots, and post stores a
 * key's value and fans it out to that key's observers.
 */
package com.alrebex.ow.bus

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Key based event bus of the offer wall. Values are delivered on the main thread; the last value of
 * every key is kept for sticky observers.
 */
object BusManager {

    /**
     * hasValue separates a key that was never posted from one whose last post was null, so a
     * sticky observer can still be handed a null.
     */
    private class Slot {
        val observers = CopyOnWriteArrayList<BusObserver<*>>()

        @Volatile
        var hasValue = false

        @Volatile
        var value: Any? = null
    }

    private val slots = ConcurrentHashMap<String, Slot>()

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun channel(key: String): BusChannel {
        return BusChannel(key)
    }

    private fun slot(key: String): Slot {
        return slots.getOrPut(key) { Slot() }
    }

    internal fun addObserver(key: String, observer: BusObserver<*>) {
        slot(key).observers.addIfAbsent(observer)
    }

    internal fun removeObserver(key: String, observer: BusObserver<*>) {
        slots[key]?.observers?.remove(observer)
    }

    internal fun deliverLast(key: String, observer: BusObserver<*>) {
        val slot = slot(key)
        if (slot.hasValue) {
            val value = slot.value
            onMain { notify(observer, value) }
        }
    }

    internal fun post(key: String, value: Any?) {
        val slot = slot(key)
        // value is written before the volatile hasValue flag, so a reader that sees hasValue true
        // also sees this value.
        slot.value = value
        slot.hasValue = true
        // The snapshot excludes observers added after this post, and the contains check then skips
        // any observer removed before the main-thread delivery runs.
        val targets = slot.observers.toList()
        onMain {
            targets.forEach {
                if (slot.observers.contains(it)) {
                    notify(it, value)
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun notify(observer: BusObserver<*>, value: Any?) {
        (observer as BusObserver<Any?>).onChanged(value)
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread, observers run before post returns; from any other thread, delivery
        // is queued on the main Looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
