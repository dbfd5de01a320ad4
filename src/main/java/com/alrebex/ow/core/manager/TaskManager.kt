/*
 * loadTasks copies the server's ongoing offers into UsageRecordStore, one record per package name,
 * then posts UsageManager.checkUsage. The usage observer answers through onStepChanged, which
 * posts bus events and sends step or event reports. A step answer updates the stored record,
 * CountdownConfig and RewardManager. Network calls run on TimerUtil.execute.
 */
package com.alrebex.ow.core.manager

import com.alrebex.Const
import com.alrebex.RXSDK
import com.alrebex.net.HttpClient
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.bus.BusManager
import com.alrebex.ow.core.bean.ReportStepBean
import com.alrebex.ow.core.bean.SdkEventReportBean
import com.alrebex.ow.core.bean.UsageBean
import com.alrebex.ow.core.usage.UsageManager
import com.alrebex.ow.core.usage.loader.UsageRecordStore
import com.alrebex.rcommonlib.tools.TimerUtil
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections

/**
 * The user's tasks: the ongoing offers of `/v3/my_task_list` kept as local usage records (with the total
 * reward), and the reports of the steps the app usage reached (`/v2/report_task_step`) and of event
 * offers taken (`/sdk/report_task_event`).
 */
object TaskManager {

    /**
     * Five minutes in ms (300000); OWResumeManager falls back to it when no refresh interval is
     * known for the unit.
     */
    const val DEFAULT_REFRESH_INTERVAL = 5 * 60 * 1000L

    /** Offer status in the server's answers. */
    const val OFFER_STATUS_ONGOING = 1

    /**
     * Set only after a code 0 answer, so a failed load does not hold back the next
     * refreshIfExpired; the starting value of 0 makes the first call always refresh.
     */
    @Volatile
    private var lastRefreshTime = 0L

    /**
     * Keys of the step reports in flight, as "package#step"; a second request for the same key is
     * dropped until the first one finishes.
     */
    private val reporting: MutableSet<String> = Collections.synchronizedSet(HashSet())

    fun refresh() {
        val userId = RXWallImpl.getInstance().userId
        if (userId.isEmpty()) {
            return
        }
        TimerUtil.execute { loadTasks(userId) }
    }

    /** [refresh] when the last one is older than [interval] ms. */
    fun refreshIfExpired(interval: Long) {
        // Example: with an interval of 300000 and a load 200000 ms ago, nothing happens; at 300000
        // ms or more, it refreshes.
        if (System.currentTimeMillis() - lastRefreshTime >= interval) {
            refresh()
        }
    }

    private fun userParams(userId: String): JSONObject {
        return JSONObject().apply {
            put("user_id", userId)
            put("app_id", RXSDK.appId)
        }
    }

    /**
     * Blocking: reports [bean]'s task (with [params]) for [userId] to [url]; the answer, null when the server
     * could not be reached or refused it.
     */
    internal fun postTaskReport(
        url: String,
        userId: String,
        bean: UsageBean,
        params: JSONObject.() -> Unit = {}
    ): JSONObject? {
        val body = userParams(userId).apply {
            put("offer_id", bean.offerId)
            put("task_id", bean.taskId)
            put("offer_type", bean.offerType)
            put("package_name", bean.packageName)
            // Runs last, so the caller's fields can add to the common ones or overwrite them.
            params()
        }
        // The URL goes through the area domain, and an answer with any code other than 0 is
        // returned as null, just like no answer.
        return HttpClient.postJson(OWManager.fixUrl(url), body)?.takeIf { it.optInt("code", -1) == 0 }
    }

    private fun loadTasks(userId: String) {
        val json = HttpClient.getJson(
            OWManager.fixUrl(Const.ApiUrls.RX_OW_MY_TASK_LIST),
            mapOf("user_id" to userId, "app_id" to RXSDK.appId)
        )
        if (json == null || json.optInt("code", -1) != 0) {
            return
        }
        lastRefreshTime = System.currentTimeMillis()
        val data = json.optJSONObject("data") ?: return
        if (data.has("total_reward")) {
            RewardManager.updateReward(data.optLong("total_reward"))
        }
        val store = UsageRecordStore()
        val list = data.optJSONArray("list") ?: JSONArray()
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            val packageName = item.optString("package_name")
            if (packageName.isEmpty()) {
                continue
            }
            val stored = store.get(packageName)
            // A missing status counts as ongoing; any other status removes the local record and
            // skips the entry.
            if (item.optInt("status", OFFER_STATUS_ONGOING) != OFFER_STATUS_ONGOING) {
                stored?.let { store.delete(it) }
                continue
            }
            // An existing record is updated in place, so fields this loop does not set, such as
            // usageTime, survive.
            val bean = stored ?: UsageBean().apply { this.packageName = packageName }
            bean.iconUrl = item.optString("icon")
            bean.offerId = item.optInt("offer_id")
            bean.taskId = item.optInt("task_id")
            bean.taskType = item.optInt("task_type", 1)
            bean.offerType = item.optInt("offer_type")
            bean.finishedStep = item.optInt("finished_step")
            bean.myReward = item.optInt("my_reward")
            bean.taskListString = item.optJSONArray("task_list")?.toString() ?: "[]"
            // Taken from CountdownConfig's last known limits, and 1 when it has none for the
            // offer.
            bean.taskAvailableTime = CountdownConfig.getTaskAvailableTime(bean.offerId)
            store.save(bean)
        }
        // Posted after every record is saved, so the usage scan sees the new list.
        TimerUtil.post { UsageManager.checkUsage() }
    }

    /** What the usage observer found: a first session, or a step reached. */
    fun onStepChanged(usageBean: UsageBean, step: Int, isNewSession: Boolean) {
        if (isNewSession) {
            // A first session only announces the bean on "ma_rlt"; for event tasks (taskType 2) it
            // also reports that the event was taken. No step is reported.
            BusManager.channel("ma_rlt").post(usageBean)
            if (usageBean.taskType == 2) {
                TimerUtil.execute { reportEventTaken(usageBean) }
            }
            return
        }
        if (usageBean.taskType == 2) {
            // the event report has already been answered (UsageAsyncLoader)
            BusManager.channel("ma_rlet").post(usageBean)
            BusManager.channel("ma_rle").post(true)
            refresh()
            return
        }
        val key = usageBean.packageName + "#" + step
        // Example: step 3 of pkg reports once as "pkg#3". A repeat while that report runs returns
        // here, and finally frees the key even if the report throws.
        if (!reporting.add(key)) {
            return
        }
        TimerUtil.execute {
            try {
                reportStep(usageBean, step)
            } finally {
                reporting.remove(key)
            }
        }
    }

    private fun reportStep(bean: UsageBean, step: Int) {
        val userId = RXWallImpl.getInstance().userId
        if (userId.isEmpty()) {
            return
        }
        val json = postTaskReport(Const.ApiUrls.RX_OW_TASK_STEP_FINISHED, userId, bean) {
            put("step", step)
            put("usage_time", bean.usageTime)
        } ?: return
        // Without data, every field below falls back to the bean's own values, with countdown 0
        // and global time 1.
        val data = json.optJSONObject("data") ?: JSONObject()
        val report = ReportStepBean(
            data.optString("offer_id", bean.offerId.toString()),
            data.optInt("finish_step", step),
            data.optLong("start_time"),
            data.optInt("offer_status", OFFER_STATUS_ONGOING),
            data.optJSONArray("task_list")?.toString() ?: bean.taskListString,
            data.optInt("my_reward", bean.myReward),
            data.optLong("task_available_time", bean.taskAvailableTime),
            data.optLong("countdown", 0L),
            data.optLong("global_available_time", 1L)
        )
        bean.finishedStep = report.finishStep
        bean.taskListString = report.taskListString
        bean.myReward = report.myReward
        bean.taskAvailableTime = report.taskAvailableTime
        // Replaces the global limits and this offer's time, and restarts the countdown clock.
        CountdownConfig.update(report)
        val store = UsageRecordStore()
        // An ongoing offer keeps its record; any other status deletes it.
        if (report.offerStatus == OFFER_STATUS_ONGOING) {
            store.save(bean)
        } else {
            store.delete(bean)
        }
        if (data.has("total_reward")) {
            RewardManager.updateReward(data.optLong("total_reward"))
        }
        BusManager.channel("ma_rlet").post(bean)
        if (report.offerStatus != OFFER_STATUS_ONGOING) {
            // Once an offer leaves the ongoing state, the usage scan runs again without it.
            TimerUtil.post { UsageManager.checkUsage() }
        }
    }

    private fun reportEventTaken(bean: UsageBean) {
        val userId = RXWallImpl.getInstance().userId
        if (userId.isEmpty()) {
            return
        }
        val json = postTaskReport(Const.ApiUrls.RX_OW_TASK_EVENT_RECEIVE, userId, bean) ?: return
        // Takes the task list from the answer, or keeps the bean's own list when the answer has
        // none.
        val report = parseEventReport(json.optJSONObject("data"), bean)
        bean.taskListString = report.taskListJson
        UsageRecordStore().save(bean)
        BusManager.channel("ma_rle").post(true)
    }

    /** The answer of an event-task report: the offer's status and its event tasks. */
    fun parseEventReport(data: JSONObject?, bean: UsageBean): SdkEventReportBean {
        // With null data, the result is ongoing status plus the bean's current task list, so
        // applying it changes nothing.
        return SdkEventReportBean(
            data?.optInt("offer_status", OFFER_STATUS_ONGOING) ?: OFFER_STATUS_ONGOING,
            data?.optJSONArray("task_list")?.toString() ?: bean.taskListString
        )
    }
}
