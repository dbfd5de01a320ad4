package com.alrebex.ow.core.usage.loader

import com.alrebex.Const
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.core.bean.UsageBean
import com.alrebex.ow.core.bean.eventTaskHasTimeTaskType
import com.alrebex.ow.core.manager.TaskManager
import com.alrebex.ow.core.usage.scanner.UsageScanner
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * Event tasks (task type 2): the play time counts for the countdown and time-limit event tasks, which
 * the server judges. The time is reported (`/sdk/event_time`) in the background; the answer's event
 * tasks replace the record's, and a newly finished one is handed to the callback with the number of
 * finished event tasks as step.
 */
class UsageAsyncLoader(
    private val usageStore: UsageRecordStore,
    private val scanner: UsageScanner
) {

    fun load(usageBean: UsageBean, onStep: (UsageBean, Int) -> Unit) {
        val bean = scanner.getUsageBean(usageBean.packageName) ?: usageBean
        // Only this scan's play time, read before the background work starts.
        val playTime = bean.currScanUsageTime
        TimerUtil.execute {
            // the scanner updates its bean under its own lock, on the main thread
            synchronized(scanner) { usageStore.save(bean) }
            // Nothing is reported without play time, a time-type event task and a current one. The
            // record has been saved either way.
            if (playTime <= 0 || !bean.getEventTaskList().eventTaskHasTimeTaskType()
                || bean.getCurrentEventTimeTaskItem() == null
            ) {
                return@execute
            }
            // Counted before the report, so that a rise afterwards means newly finished tasks. For
            // example, 1 before and 2 after gives onStep step 2.
            val finishedBefore = bean.getEventTaskList().count { it.isFinished() }
            val userId = RXWallImpl.getInstance().userId
            val json = TaskManager.postTaskReport(Const.ApiUrls.RX_OW_TASK_SDK_EVENT_FINISHED, userId, bean) {
                put("usage_time", bean.usageTime)
                put("play_time", playTime)
            } ?: return@execute
            val report = TaskManager.parseEventReport(json.optJSONObject("data"), bean)
            synchronized(scanner) {
                bean.taskListString = report.taskListJson
                if (report.offerStatus == TaskManager.OFFER_STATUS_ONGOING) {
                    usageStore.save(bean)
                } else {
                    usageStore.delete(bean)
                }
            }
            val finishedAfter = bean.getEventTaskList().count { it.isFinished() }
            if (finishedAfter > finishedBefore) {
                TimerUtil.post { onStep(bean, finishedAfter) }
            }
        }
    }
}
