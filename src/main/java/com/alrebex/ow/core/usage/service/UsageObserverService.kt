/*
 * A bound service that owns a UsageScanner for its whole lifetime. The scanner is started in
 * onCreate and stopped in onDestroy. Batches of beans from the scanner go through
 * processUsageBeans, which runs a loader for each bean, and every step the loaders report is sent
 * to all listeners registered through the binder. The binder is an inner class, so it shares this
 * service's scanner and listener list.
 */
package com.alrebex.ow.core.usage.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.alrebex.ow.core.bean.UsageBean
import com.alrebex.ow.core.pack.listener.UsageStepListener
import com.alrebex.ow.core.usage.loader.UsageAsyncLoader
import com.alrebex.ow.core.usage.loader.UsageDailyLoader
import com.alrebex.ow.core.usage.loader.UsageRecordStore
import com.alrebex.ow.core.usage.scanner.UsageScanner

class UsageObserverService : Service() {

    private val usageStore = UsageRecordStore()
    /**
     * The scanner's callback passes each list of beans to processUsageBeans.
     */
    private val scanner = UsageScanner { processUsageBeans(it) }
    /**
     * Listeners are only ever added, never removed, and each one receives every step change.
     */
    private val taskReportListeners = ArrayList<UsageStepListener>()

    private fun notifyStepChanged(
        usageBean: UsageBean,
        step: Int,
        isNewSession: Boolean
    ) {
        taskReportListeners.forEach {
            it.onStepChanged(usageBean, step, isNewSession)
        }
    }

    private fun processUsageBeans(usageBeans: List<UsageBean>) {
        usageBeans.forEach {
            // A taskType of 1 selects UsageDailyLoader, and any other value selects
            // UsageAsyncLoader. A new loader is built for each bean, sharing the service's store
            // and scanner, and loader steps are always reported with isNewSession set to false.
            if (it.taskType == 1) {
                UsageDailyLoader(usageStore, scanner).load(it) { usageBean, step ->
                    notifyStepChanged(usageBean, step, false)
                }
            } else {
                UsageAsyncLoader(usageStore, scanner).load(it) { usageBean, step ->
                    notifyStepChanged(usageBean, step, false)
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        // Each bind gets a new binder object, but every binder reaches the same service state.
        return UsageBinder()
    }

    override fun onCreate() {
        super.onCreate()
        scanner.start()
    }

    override fun onDestroy() {
        // The scanner is stopped before the framework's own teardown runs.
        scanner.stop()
        super.onDestroy()
    }

    inner class UsageBinder : Binder() {

        fun checkIfUsageCacheValid(list: List<UsageBean>) {
            scanner.checkCache(list)
        }

        fun addNewObservedUsage(usageBean: UsageBean) {
            // A new session from the scanner is reported as step 1 with isNewSession set to true,
            // which sets it apart from steps reported by the loaders.
            scanner.addObservedUsage(usageBean, onNewSession = { bean ->
                notifyStepChanged(bean, 1, true)
            })
        }

        fun bindTaskReportListener(listener: UsageStepListener) {
            taskReportListeners.add(listener)
        }

        fun getPackageUsageBean(packageName: String): UsageBean? {
            return scanner.getUsageBean(packageName)
        }

    }
}
