package com.alrebex.core.interactivead

import com.alrebex.core.interactivead.listener.WebBrowserListener

/**
 * Plain HashMaps with no locking, shared across the SDK under these keys.
 */
object InteractiveAdRegistry {

    /** Listeners of the ads opened in RXBrowserActivity, keyed by the unique id of the opening. */
    @JvmField
    val listenerMap: MutableMap<String, WebBrowserListener> = HashMap()

    /** Session id of the interactive page, keyed by unit id. */
    @JvmField
    val sessionIdMap: MutableMap<String, String> = HashMap()
}
