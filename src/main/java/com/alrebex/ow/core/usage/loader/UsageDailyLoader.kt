package com.alrebex.ow.core.usage.loader

import com.alrebex.ow.core.bean.UsageBean
import com.alrebex.ow.core.usage.scanner.UsageScanner

/**
 * Time tasks (task type 1): stores the play time the scanner counted and tells the step whose minutes
 * the play time has reached. Play time under a time lock does not count.
 */
class UsageDailyLoader(
    private val usageStore: UsageRecordStore,
    private val scanner: UsageScanner
) {

    fun load(usageBean: UsageBean, onStep: (UsageBean, Int) -> Unit) {
        val bean = scanner.getUsageBean(usageBean.packageName) ?: usageBean
        if (bean.isTaskTimeLock() || bean.isGlobalTimeLock()) {
            // This scan's time is taken back out, so usageTime keeps only play time counted
            // outside the locks.
            bean.usageTime -= bean.currScanUsageTime
            bean.currScanUsageTime = 0
            return
        }
        usageStore.save(bean)
        val task = bean.getCurrentTaskItem() ?: return
        // Minutes are converted to ms, so a 3-minute step needs a usageTime of 180000.
        if (bean.usageTime >= task.minutes * 60 * 1000L) {
            onStep(bean, task.step())
        }
    }
}
