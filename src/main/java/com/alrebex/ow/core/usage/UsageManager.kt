package com.alrebex.ow.core.usage

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.alrebex.SdkCore
import com.alrebex.ow.core.bean.UsageBean
import com.alrebex.ow.core.manager.TaskManager
import com.alrebex.ow.core.pack.listener.UsageStepListener
import com.alrebex.ow.core.usage.loader.UsageRecordStore
import com.alrebex.ow.core.usage.service.UsageObserverService
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * Keeps UsageObserverService bound: it observes the apps of the stored usage records, and the steps
 * it finds go to TaskManager. Main thread.
 */
object UsageManager {

    private var binder: UsageObserverService.UsageBinder? = null

    /** The context the service was bound with (a new application binds anew). */
    private var boundContext: Context? = null

    /**
     * True while a bindService call awaits its connection, so bind() does not bind twice.
     */
    private var binding = false

    /**
     * Records added before the service is connected. They are handed over at the next sync and
     * then cleared.
     */
    private val pending = ArrayList<UsageBean>()

    private val stepListener = UsageStepListener { usageBean, step, isNewSession ->
        TaskManager.onStepChanged(usageBean, step, isNewSession)
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            binding = false
            // A binder of another type leaves binder null, and pending stays for a later
            // connection.
            val usageBinder = service as? UsageObserverService.UsageBinder ?: return
            binder = usageBinder
            usageBinder.bindTaskReportListener(stepListener)
            sync(usageBinder)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
            binding = false
        }
    }

    /** Binds the observer service (once) and hands it the stored usage records. */
    fun checkUsage() {
        TimerUtil.runOnMainThread {
            val usageBinder = currentBinder()
            if (usageBinder != null) {
                sync(usageBinder)
            } else {
                bind()
            }
        }
    }

    /** Starts observing a newly installed offer's app (its record is stored already). */
    fun addObservedUsage(usageBean: UsageBean) {
        TimerUtil.runOnMainThread {
            val usageBinder = currentBinder()
            if (usageBinder != null) {
                usageBinder.addNewObservedUsage(usageBean)
            } else {
                pending.add(usageBean)
                bind()
            }
        }
    }

    /** The observed record of [packageName], with the play time counted so far. */
    fun getUsageBean(packageName: String): UsageBean? {
        return binder?.getPackageUsageBean(packageName)
    }

    private fun currentBinder(): UsageObserverService.UsageBinder? {
        // A changed application context drops the old binder, so the next call binds again.
        if (boundContext !== SdkCore.getInstance().context) {
            binder = null
            binding = false
        }
        return binder
    }

    private fun bind() {
        if (binding) return
        val context = SdkCore.getInstance().context
        boundContext = context
        // If bindService returns false, binding stays false, so the next call tries again.
        binding = context.bindService(
            Intent(context, UsageObserverService::class.java), connection, Context.BIND_AUTO_CREATE
        )
    }

    private fun sync(usageBinder: UsageObserverService.UsageBinder) {
        // The stored records go first and the pending ones after. Pending is cleared only after
        // every record is handed over.
        usageBinder.checkIfUsageCacheValid(UsageRecordStore().getAll())
        pending.forEach { usageBinder.addNewObservedUsage(it) }
        pending.clear()
    }
}
