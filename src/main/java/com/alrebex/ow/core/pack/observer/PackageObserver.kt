/*
 * Receives package-added broadcasts and forwards the package name to the listener registered for
 * that package. Listeners are keyed by PackageBean, which pairs a package name with an end time in
 * wall-clock milliseconds. A registration stays in effect until that time, and registering again
 * for the same name replaces the old entry.
 */
package com.alrebex.ow.core.pack.observer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alrebex.ow.core.bean.PackageBean
import com.alrebex.ow.core.pack.listener.PackageAddedListener

class PackageObserver : BroadcastReceiver() {

    private val listeners: MutableMap<PackageBean, PackageAddedListener> = mutableMapOf()

    private fun notifyPackageAdded(packageName: String) {
        for (pb in listeners.keys) {
            // Entries past their end time are never removed from the map; they are only skipped
            // here.
            if (pb.packageName == packageName && pb.observeEndTime >= System.currentTimeMillis()) {
                listeners[pb]!!.onPackageAdded(packageName)
            }
        }
    }

    fun registerListener(
        packageName: String, observeEndTime: Long,
        onPackageAddedListener: PackageAddedListener
    ) {
        // The loop removes entries through the iterator, which avoids a
        // ConcurrentModificationException. This leaves at most one listener per package name, and
        // the newest registration wins.
        val iterator = listeners.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key.packageName == packageName) {
                iterator.remove()
            }
        }
        listeners[PackageBean(packageName, observeEndTime)] = onPackageAddedListener
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            if (it.action.startsWith(Intent.ACTION_PACKAGE_ADDED)) {
                // For package URIs, the scheme-specific part is the package name. If the intent
                // has no data, the method returns without notifying anyone.
                notifyPackageAdded(it.data?.schemeSpecificPart ?: return)
            }
        }
    }

}
