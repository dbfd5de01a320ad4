/*
 * Builds the two My Apps lists from the server's task list and keeps them current as usage
 * sessions start and end. Every entry point goes through load. load first fetches the play-time
 * limits, then requests and enriches the tasks on a worker thread, then hands the result back to
 * the main thread for show. show is the only writer of onGoingList. That list carries each card's
 * expanded state across reloads and gives onUsageFinished the reward already counted before a
 * session.
 */
package com.alrebex.ow.mvp.presenter.impl

import com.alrebex.Const
import com.alrebex.SdkCore
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.core.bean.RiskBean
import com.alrebex.ow.core.bean.TimeLimitBean
import com.alrebex.ow.core.bean.UsageBean
import com.alrebex.ow.core.cache.dao.UsageDao
import com.alrebex.ow.core.manager.CountdownConfig
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.OnGoingBean
import com.alrebex.ow.mvp.view.MyAppsView
import com.alrebex.ow.track.OWTracker
import com.alrebex.rcommonlib.tools.TimerUtil
import org.json.JSONObject

/**
 * My Apps: the user's offers of my_task_list (ongoing: status 1, else completed), their progress taken
 * from the local usage records when those are ahead, their time lock from my_play_time (CountdownConfig)
 * and the risk notice of the answer's "risk".
 */
class MyAppsPresenter(private val view: MyAppsView, private val config: OWConfig) {

    // main thread only
    private var onGoingList: List<OnGoingBean> = emptyList()

    /**
     * The only entry point that shows the loading dialog; refreshes and usage callbacks reload
     * without it.
     */
    fun loadAllData() {
        load(true)
    }

    fun onRefreshRequested() {
        load(false)
    }

    fun onCompletedRefresh() {
        load(false)
    }

    fun onUsageStarted(usageBean: UsageBean) {
        load(false)
    }

    /** A usage session ended: the reward of the event tasks it finished is notified. */
    fun onUsageFinished(usageBean: UsageBean) {
        val bean = onGoingList.firstOrNull { it.offerId == usageBean.offerId }
        if (bean != null && usageBean.taskType == 2) {
            // Reward already counted in the last loaded list, compared with the session's total.
            // For example, 30 counted and a session total of 50 notify 20; a total equal to or
            // below 30 notifies nothing. Only taskType 2 sessions of an offer that is in the
            // ongoing list are compared.
            val before = bean.eventTasks.filter { it.isFinished }.sumOf { it.reward }
            val gained = usageBean.getEventTaskTotalReward() - before
            if (gained > 0) {
                view.showEventFinishedNotification(bean, gained)
            }
        }
        // The reload comes after the comparison, because show replaces onGoingList with the
        // updated progress.
        load(false)
    }

    fun onNavSelected(index: Int) {
        track("ow_ma_impression", index)
    }

    fun onNavChanged(oldIndex: Int, newIndex: Int) {
        if (oldIndex != newIndex) track("ow_ma_nav_click", newIndex)
    }

    private fun load(showLoading: Boolean) {
        if (showLoading) view.showLoadingDialog()
        // The task list is requested only once the time limits are known, so every bean gets them;
        // the request itself runs off the main thread.
        CountdownConfig.load(RXWallImpl.getInstance().userId) { _, timeLimit ->
            TimerUtil.execute {
                val beans = requestTasks(timeLimit)
                TimerUtil.post { show(beans) }
            }
        }
    }

    private fun show(beans: List<OnGoingBean>?) {
        view.dismissLoadingDialog()
        // Expanded cards are matched by offerId against the previous ongoing list. A failed
        // request gives null, so both lists show their empty state.
        beans?.forEach { bean -> bean.isExpanded = onGoingList.any { it.offerId == bean.offerId && it.isExpanded } }
        // Status 1 is ongoing; any other status, including unknown ones, goes to completed.
        val (onGoing, completed) = (beans ?: emptyList()).partition { it.offerStatus == 1 }
        onGoingList = onGoing
        if (onGoing.isEmpty()) view.showOnGoingFragmentNoData() else view.showOnGoingFragmentList(onGoing)
        if (completed.isEmpty()) view.showCompletedFragmentNoData() else view.showCompletedFragmentList(completed)
    }

    private fun requestTasks(timeLimit: TimeLimitBean): List<OnGoingBean>? {
        // A failed request gives null. A code-0 answer without "list" gives an empty list. A
        // missing "risk" is parsed from an empty object.
        val data = WallRequest.data(WallRequest.post(Const.ApiUrls.RX_OW_MY_TASK_LIST, config)) ?: return null
        val list = data.optJSONArray("list") ?: return emptyList()
        val risk = RiskBean.parseFromJson(data.optJSONObject("risk") ?: JSONObject()).riskMyApp
        val usageDao = UsageDao(SdkCore.getInstance().database)
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map { json ->
            OnGoingBean.parseFromJson(json).apply {
                val usage = usageDao.getUsageBean(packageName)
                // The local record wins only when its reward is strictly higher. For example, a
                // server reward of 100 and a local one of 120 take the local step, reward and task
                // list.
                if (usage != null && usage.myReward > rewardAmount) {
                    setProgress(usage.finishedStep, usage.myReward, usage.taskListString)
                }
                // With the global time at 0 or below, every offer is locked with 0. Otherwise the
                // offer's own time from the limits is used, then the local record's. An offer
                // neither knows gets 1, so OnGoingPresenter, which locks only at 0 or below, lets
                // it play.
                remainingTime = if (timeLimit.globalAvailableTime <= 0) 0L else
                    timeLimit.tasksAvailableTime.firstOrNull { it.offerId == offerId }?.taskAvailableTime
                        ?: usage?.taskAvailableTime ?: 1L
                countdownSeconds = timeLimit.countdown
                riskLimited = offerId in risk.suspiciousLimitOffers || offerId in risk.illegalLimitOffers
            }
        }
    }

    private fun track(event: String, index: Int) {
        OWTracker.track(event, config.unitId, config.resourceId, mutableMapOf("index" to index))
    }
}
