/*
 * Base fragment that remembers each bus channel it has added observers to, keyed by channel name.
 * onDestroy can then unregister all observers on every remembered channel.
 */
package com.alrebex.ow.mvp.view.fragment

import androidx.fragment.app.Fragment
import com.alrebex.ow.bus.BusChannel
import com.alrebex.ow.bus.BusManager
import com.alrebex.ow.bus.BusObserver

open class RXBusFragment : Fragment() {

    /**
     * One entry per key. Values are stored as Any and cast back to BusChannel.
     */
    private val bus: MutableMap<String, Any> = mutableMapOf()

    override fun onDestroy() {
        super.onDestroy()
        synchronized(bus) {
            bus.forEach { (_, busChannel) ->
                (busChannel as BusChannel).unregisterAll()
            }
        }
    }

    fun <V> registerFragmentObserver(key: String, observe: BusObserver<V>) {
        val busChannel = BusManager.channel(key)
        synchronized(bus) {
            // Repeated keys keep the first stored channel.
            if (!bus.containsKey(key)) {
                bus[key] = busChannel
            }
        }
        // Registration runs outside the lock.
        busChannel.registerObserver(observe)
    }

    fun <V> registerFragmentObserverStick(key: String, observe: BusObserver<V>) {
        val busChannel = BusManager.channel(key)
        synchronized(bus) {
            if (!bus.containsKey(key)) {
                bus[key] = busChannel
            }
        }
        // Sticky variant of the same bookkeeping.
        busChannel.registerObserverStick(observe)
    }

}
