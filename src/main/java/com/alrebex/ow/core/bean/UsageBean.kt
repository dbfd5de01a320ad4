/*
 * Holds one app's usage record for the ow_usage table, keyed by offer_id, with its tasks stored as
 * one JSON array string. Step tasks and event tasks are both decoded afresh from that same
 * taskListString on each call, and the companion functions build that string from task lists.
 * finishedStep selects the current step task, while event tasks are ordered by sortOrder.
 */
package com.alrebex.ow.core.bean

import com.alrebex.ow.core.manager.CountdownConfig
import com.alrebex.ow.mvp.model.entity.EventTaskBean
import com.alrebex.ow.mvp.model.entity.TaskBean
import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity
import com.alrebex.rcommonlib.freeza.annotation.PrimaryKey
import org.json.JSONArray

@Entity(tableName = "ow_usage")
data class UsageBean(
    @ColumnInfo(name = "package_name") var packageName: String,
    @ColumnInfo(name = "icon") var iconUrl: String,
    @ColumnInfo(name = "usage_time") var usageTime: Long,
    @PrimaryKey @ColumnInfo(name = "offer_id") var offerId: Int,
    @ColumnInfo(name = "finished_step") var finishedStep: Int,
    @ColumnInfo(name = "taskList") var taskListString: String,
    @ColumnInfo(name = "my_reward") var myReward: Int,
    @ColumnInfo(name = "available_time") var taskAvailableTime: Long,// 任务的可用时间
    @ColumnInfo(name = "task_id") var taskId: Int,
    @ColumnInfo(name = "task_type") var taskType: Int,
    @ColumnInfo(name = "offer_type") var offerType: Int,
) {

    /**
     * In these no-arg defaults taskAvailableTime starts at 1, so a new record is not task-time
     * locked, and taskType also starts at 1.
     */
    constructor() : this("", "", 0, 0,
        0, "", 0, 1, 0,
        1, 0)

    var currScanUsageTime: Long = 0
    var usageStatus: UsageStatus = UsageStatus.BACKGROUND
    var timeStamp = System.currentTimeMillis()

    /**
     * The copy gets usageStatus and timeStamp, but its currScanUsageTime stays at 0.
     */
    fun clone(): UsageBean {
        val copy = UsageBean(
            packageName, iconUrl, usageTime, offerId, finishedStep, taskListString, myReward, taskAvailableTime,
            taskId, taskType,offerType
        )
        copy.usageStatus = usageStatus
        copy.timeStamp = timeStamp
        return copy
    }

    fun getTaskBeanByStep(step: Int): TaskBean? {
        val taskList = getTaskList()
        return taskList.firstOrNull { it.step() == step }
    }

    /**
     * The current step is the one after the last finished step. For example, finishedStep 2
     * selects the task whose step() is 3, and the result is null when no task has that step.
     */
    fun getCurrentTaskItem(): TaskBean? {
        val taskList = getTaskList()
        return taskList.firstOrNull {
            it.step() == finishedStep + 1
        }
    }

    /**
     * Any parse exception is swallowed. Invalid JSON yields an empty list, and a failure midway
     * returns the items parsed before it.
     */
    fun getTaskList(): List<TaskBean> {
        val list = ArrayList<TaskBean>()
        try {
            val jsonArray = JSONArray(taskListString)
            val size = jsonArray.length()
            for (i in 0 ..< size) {
                val itemJson = jsonArray.optJSONObject(i)
                // Items for which the parser returns null are skipped.
                val taskItem = TaskBean.parseFromJson(itemJson, finishedStep)
                taskItem?.let {
                    list.add(it)
                }
            }
        } catch (e: Exception) {

        }
        return list
    }

    /**
     * 获取当前的事件任务
     */
    fun getCurrentEventTimeTaskItem(): EventTaskBean? {
        val taskList = getEventTaskList()
        for (task in taskList) {
            if (task.isCountdownTask() && task.isCountdownDone().not()) return task
            if (task.isTimeLimitTask() && task.isFinished().not()) return task
        }
        return null
    }

    /**
     * 获取事件任务列表
     */
    fun getEventTaskList(): List<EventTaskBean> {
        val list = ArrayList<EventTaskBean>()
        try {
            val jsonArray = JSONArray(taskListString)
            val size = jsonArray.length()
            for (i in 0 ..< size) {
                val itemJson = jsonArray.optJSONObject(i)
                val taskItem = EventTaskBean.parseFromJson(itemJson)
                taskItem?.let {
                    list.add(it)
                }
            }
            // Sorting runs inside the try, so a failure there is swallowed too and the list is
            // still returned.
            if (list.size > 1) {
                list.sortBy { it.sortOrder() }
            }
        } catch (e: Exception) {

        }
        return list
    }

    /**
     * 计算当前该应用下已完成任务的奖励总和
     */
    fun getEventTaskTotalReward(): Int {
        var reward = 0
        getEventTaskList().forEach {
            if (it.isFinished()) {
                reward += it.reward()
            }
        }
        return reward
    }


    /**
     * 是否是任务时间锁
     */
    fun isTaskTimeLock(): Boolean {
        // Zero or negative available time means locked, so the default of 1 is unlocked.
        return taskAvailableTime <= 0
    }

    /**
     * 是否是全局时间锁
     */
    fun isGlobalTimeLock(): Boolean {
        // Depends only on the global CountdownConfig, not on any field of this record.
        return CountdownConfig.isGlobalTimeAllowed().not()
    }

    companion object {
        /**
         * Serializes each task with toJsonObject into a JSON array string, the form that
         * taskListString holds.
         */
        fun taskListToJson(list: MutableList<TaskBean>): String {
            val jArr = JSONArray()
            list.forEach {
                jArr.put(it.toJsonObject())
            }
            return jArr.toString()
        }

        fun eventTaskListToJson(list: MutableList<EventTaskBean>): String {
            val jArr = JSONArray()
            list.forEach {
                jArr.put(it.toJsonObject())
            }
            return jArr.toString()
        }
    }
}
