package com.alrebex.ow.core.manager

import com.alrebex.Const
import com.alrebex.RXSDK
import com.alrebex.net.HttpClient
import com.alrebex.ow.core.bean.ReportStepBean
import com.alrebex.ow.core.bean.TaskAvailableTimeBean
import com.alrebex.ow.core.bean.TimeLimitBean
import com.alrebex.rcommonlib.tools.TimerUtil
import org.json.JSONObject

/**
 * The user's play-time limits (`/v2/my_play_time`, then every step report): the play time left in the
 * current period, the seconds until it starts again, and the time left for each offer.
 */
object CountdownConfig {

    /**
     * Defaults allow play (global time 1, which is above 0) with no countdown, until a load
     * succeeds.
     */
    @Volatile
    private var timeLimit = TimeLimitBean(1L, 0L, mutableListOf())

    /**
     * When the current countdown was received. getSeconds counts down from here.
     */
    @Volatile
    private var countdownStart = System.currentTimeMillis()

    fun load(userId: String, callback: (Boolean, TimeLimitBean) -> Unit) {
        TimerUtil.execute {
            // Runs on TimerUtil's worker. fixUrl switches to the area domain once OWManager has
            // one.
            val json = HttpClient.getJson(
                OWManager.fixUrl(Const.ApiUrls.RX_OW_MY_PLAY_TIME),
                mapOf("user_id" to userId, "app_id" to RXSDK.appId)
            )
            val data = json?.optJSONObject("data")
            // Success needs a response, code 0 and a data object. Otherwise the previous limits
            // stay, and the callback gets false with them.
            val success = json != null && json.optInt("code", -1) == 0 && data != null
            if (success) {
                update(parse(data!!))
            }
            val result = timeLimit
            // The callback gets the limits current at this point, posted through TimerUtil.post.
            TimerUtil.post { callback(success, result) }
        }
    }

    private fun parse(data: JSONObject): TimeLimitBean {
        val tasks = mutableListOf<TaskAvailableTimeBean>()
        val array = data.optJSONArray("tasks")
        if (array != null) {
            for (i in 0 until array.length()) {
                // Entries that aren't objects are skipped. A missing offer_id becomes 0.
                val item = array.optJSONObject(i) ?: continue
                tasks.add(
                    TaskAvailableTimeBean(item.optInt("offer_id"), item.optLong("available_time", 1L))
                )
            }
        }
        return TimeLimitBean(
            data.optLong("global_available_time", 1L),
            data.optLong("countdown", 0L),
            tasks
        )
    }

    private fun update(bean: TimeLimitBean) {
        timeLimit = bean
        // Every new bean restarts the countdown clock, so a countdown is counted from its arrival.
        countdownStart = System.currentTimeMillis()
    }

    /** Takes the limits a step report answered with. */
    fun update(report: ReportStepBean) {
        val tasks = timeLimit.tasksAvailableTime.toMutableList()
        // A non-numeric offer id leaves the per-offer list as it was, while global time and
        // countdown still update.
        val offerId = report.offerId.toIntOrNull()
        if (offerId != null) {
            // Replaces the offer's entry, keeping at most one entry per offer.
            tasks.removeAll { it.offerId == offerId }
            tasks.add(TaskAvailableTimeBean(offerId, report.taskAvailableTime))
        }
        update(TimeLimitBean(report.globalAvailableTime, report.countdown, tasks))
    }

    /** Whether the user still has play time in the current period. */
    fun isGlobalTimeAllowed(): Boolean {
        return timeLimit.globalAvailableTime > 0
    }

    /** Whether the user's play time is used up (the time-limit notice applies). */
    fun isLimitTimeType(): Boolean {
        return !isGlobalTimeAllowed()
    }

    /** Seconds until the play time starts again. */
    fun getSeconds(): Long {
        // Example: countdown 600, received 125.9 s ago, gives elapsed 125 and 475 left. The result
        // is never below 0.
        val elapsed = (System.currentTimeMillis() - countdownStart) / 1000
        return (timeLimit.countdown - elapsed).coerceAtLeast(0L)
    }

    /** The play time left for the offer (1 when the server named no limit). */
    fun getTaskAvailableTime(offerId: Int): Long {
        // Offers the server didn't list default to 1, which counts as time left.
        return timeLimit.tasksAvailableTime.firstOrNull { it.offerId == offerId }?.taskAvailableTime ?: 1L
    }
}
