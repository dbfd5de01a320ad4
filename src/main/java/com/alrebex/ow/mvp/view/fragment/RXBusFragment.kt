package com.alrebex.ow.mvp.view.fragment

import androidx.fragment.app.Fragment
import com.alrebex.ow.bus.BusChannel
import com.alrebex.ow.bus.BusManager
import com.alrebex.ow.bus.BusObserver

open class RXBusFragment : Fragment() {

    private val bus: MutableMap<String, Any> = mutableMapOf()

    override fun onDestroy() {
        super.onDestroy()
        synchronized(bus) {
            bus.forEach { (_, busChannel) ->
                (busChannel as BusChannel).unregisterAll()
            }
        }
    }

    fun <T : BusObserver<V>, V> registerFragmentObserver(key: String, observe: T) {
        val busChannel = BusManager.channel(key)
        synchronized(bus) {
            if (!bus.containsKey(key)) {
                bus[key] = busChannel
            }
        }
        busChannel.registerObserver(observe)
    }

    fun <T : BusObserver<V>, V> registerFragmentObserverStick(key: String, observe: T) {
        val busChannel = BusManager.channel(key)
        synchronized(bus) {
            if (!bus.containsKey(key)) {
                bus[key] = busChannel
            }
        }
        busChannel.registerObserverStick(observe)
    }

}
