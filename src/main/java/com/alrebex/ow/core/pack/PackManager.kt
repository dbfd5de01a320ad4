/*
 * Turns clicked offers into observed apps once they are installed. refresh reads the
 * still-effective UnActionTasks on TimerUtil's background thread and passes them to watch through
 * TimerUtil.post. watch checks each package right away, and otherwise registers a listener with a
 * deadline on a single shared PackageObserver. onInstalled builds the UsageBean off-thread, then
 * in one posted block stores it, hands it to UsageManager and posts the task on "bc_ri". The
 * observer and observerContext fields are the only state kept between calls.
 */
package com.alrebex.ow.core.pack

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import com.alrebex.SdkCore
import com.alrebex.ow.bus.BusManager
import com.alrebex.ow.core.bean.UnActionTask
import com.alrebex.ow.core.bean.UsageBean
import com.alrebex.ow.core.cache.dao.UnActionTaskDao
import com.alrebex.ow.core.manager.CountdownConfig
import com.alrebex.ow.core.pack.observer.PackageObserver
import com.alrebex.ow.core.usage.UsageManager
import com.alrebex.ow.core.usage.loader.UsageRecordStore
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * Watches the installs of the offers the user clicked (the UnActionTasks of the last minutes): an
 * installed offer becomes a usage record whose app is observed, and "bc_ri" tells the wall.
 */
object PackManager {

    /** How long after the click an install still counts (as UnActionTaskDao reads them). */
    private const val OBSERVE_TIME = 10 * 60 * 1000L

    /**
     * One receiver for ACTION_PACKAGE_ADDED serves every watched package, and each package gets
     * its own listener and deadline.
     */
    private var observer: PackageObserver? = null

    /** The context the observer is registered with (a new application registers anew). */
    private var observerContext: Context? = null

    /**
     * watch is only posted when at least one task is found, so no receiver is registered while
     * there is nothing to watch.
     */
    fun refresh() {
        TimerUtil.execute {
            val tasks = UnActionTaskDao(SdkCore.getInstance().database).getEffectiveUnActionTask()
            if (tasks.isNotEmpty()) {
                TimerUtil.post { watch(tasks) }
            }
        }
    }

    private fun watch(tasks: List<UnActionTask>) {
        val context = SdkCore.getInstance().context
        // A different context instance drops the held observer, so the lines below register a
        // fresh receiver with the current context.
        if (observerContext !== context) {
            observer = null
        }
        val packageObserver = observer ?: PackageObserver().also {
            val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") }
            // The overload that takes a flag exists from TIRAMISU on, and older releases use the
            // two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(it, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(it, filter)
            }
            observer = it
            observerContext = context
        }
        tasks.forEach { task ->
            if (task.packageName.isEmpty()) return@forEach
            // An app that was installed before the watch began is handled at once; otherwise the
            // listener waits until clickTime + OBSERVE_TIME, e.g. a click at t ms is watched until
            // t + 600000.
            if (isInstalled(context, task.packageName)) {
                onInstalled(task)
            } else {
                packageObserver.registerListener(task.packageName, task.clickTime + OBSERVE_TIME) {
                    onInstalled(task)
                }
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * becomes false.
     */
    private fun isInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun onInstalled(task: UnActionTask) {
        TimerUtil.execute {
            val store = UsageRecordStore()
            // A package that already has a usage record is not recorded again.
            if (store.get(task.packageName) != null) {
                return@execute
            }
            // A numeric campaignId is the offer id as it stands, e.g. "123" gives 123; any other
            // id gives its String hashCode.
            val offerId = task.campaignId.toIntOrNull() ?: task.campaignId.hashCode()
            val bean = UsageBean(
                task.packageName,
                task.iconUrl,
                0L,
                offerId,
                0,
                task.taskListString,
                0,
                CountdownConfig.getTaskAvailableTime(offerId),
                task.taskId,
                task.taskType,
                task.offerType
            )
            // the app can only have been used since the offer was clicked
            bean.timeStamp = task.clickTime
            // The bean is stored before UsageManager observes it and before the wall hears of the
            // install.
            TimerUtil.post {
                store.save(bean)
                UsageManager.addObservedUsage(bean)
                BusManager.channel("bc_ri").post(task)
            }
        }
    }
}
