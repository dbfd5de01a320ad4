/*
 * Stores one campaign offer as a database row and keeps its sub-tasks as a JSON array string in a
 * single column. parseFromDiscoveryItem copies an offer's fields into this instance and serializes
 * its step list or its event list, depending on taskType. taskJsonToList and eventTaskJsonToList
 * parse that string back, and each returns entries only for its own task type. getTaskBeanByStep
 * parses the string again on every call.
 */
package com.alrebex.ow.core.bean

import com.alrebex.ow.mvp.model.entity.DiscoveryItem
import com.alrebex.ow.mvp.model.entity.EventTaskBean
import com.alrebex.ow.mvp.model.entity.TaskBean
import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity
import com.alrebex.rcommonlib.freeza.annotation.PrimaryKey
import org.json.JSONArray

/**
 * campaignId is the primary key. taskListString defaults to "[]", so a row that was never filled
 * parses to an empty list.
 */
@Entity(tableName = "rx_ow_unaction")
data class UnActionTask(
    @PrimaryKey
    @ColumnInfo(name = "campaign_id")
    var campaignId: String = "",
    @ColumnInfo(name = "unit_id")
    var unitId: String = "",
    @ColumnInfo(name = "title")
    var title: String = "",
    @ColumnInfo(name = "body")
    var body: String = "",
    @ColumnInfo(name = "package_name")
    var packageName: String = "",
    @ColumnInfo(name = "icon")
    var iconUrl: String = "",
    @ColumnInfo(name = "image")
    var imageUrl: String = "",
    @ColumnInfo(name = "impression_url")
    var impressionUrl: String = "",
    @ColumnInfo(name = "click_url")
    var clickUrl: String = "",
    @ColumnInfo(name = "notice_url")
    var noticeUrl: String = "",
    @ColumnInfo(name = "cta")
    var cta: String = "",
    @ColumnInfo(name = "total_reward")
    var totalReward: Int = 0,
    @ColumnInfo(name = "task_step_desc")
    var taskStepDesc: String = "",
    @ColumnInfo(name = "task_id")
    var taskId: Int = 0,
    @ColumnInfo(name = "task_type")
    var taskType: Int = 1,
    @ColumnInfo(name = "click_time")
    var clickTime: Long = 0L,
    @ColumnInfo(name = "offer_type")
    var offerType: Int = 0,
    @ColumnInfo(name = "task_list")
    var taskListString: String = "[]"
) {

    // Task type 1 stores step tasks in taskListString
    fun taskJsonToList(): List<TaskBean> {
        val list = mutableListOf<TaskBean>()
        // For any other taskType this returns an empty list without reading the string.
        if (taskType == 1) {
            try {
                // A string that is not a JSON array throws here and the catch returns an empty
                // list. A failure later in the loop returns only the entries added before it.
                val array = JSONArray(taskListString)
                val size = array.length()
                for (i in 0 until size) {
                    // Entries for which parseFromJson returns null are skipped, so the result can
                    // be shorter than the array.
                    val json = array.optJSONObject(i)
                    val taskBean = TaskBean.parseFromJson(json)
                    if (taskBean != null) {
                        list.add(taskBean)
                    }
                }
            } catch (e: Exception) {

            }
        }
        return list
    }

    /**
     * Uses only its argument and never reads or changes this instance. An empty list gives "[]".
     */
    fun taskListToJson(list: List<TaskBean>): String {
        val array = JSONArray()
        for (t in list) {
            array.put(t.toJson())
        }
        return array.toString()
    }

    // Task type 2 stores event tasks in taskListString
    fun eventTaskJsonToList(): List<EventTaskBean> {
        val list = mutableListOf<EventTaskBean>()
        if (taskType == 2) {
            try {
                val array = JSONArray(taskListString)
                val size = array.length()
                for (i in 0 until size) {
                    val json = array.optJSONObject(i)
                    val taskBean = EventTaskBean.parseFromJson(json)
                    if (taskBean != null) {
                        list.add(taskBean)
                    }
                }
            } catch (e: Exception) {

            }
        }
        return list
    }

    fun eventTaskListToJson(list: List<EventTaskBean>): String {
        val array = JSONArray()
        for (t in list) {
            array.put(t.toJson())
        }
        return array.toString()
    }

    /**
     * Returns the first entry whose step matches when several share a step. Returns null when no
     * entry matches or when taskType is not 1.
     */
    fun getTaskBeanByStep(step: Int): TaskBean? {
        val task = taskJsonToList()
        return task.firstOrNull { it.step == step }
    }

    /**
     * Overwrites this instance in place and returns it, so calls can be chained. unitId is not
     * copied and keeps its current value.
     */
    fun parseFromDiscoveryItem(discoveryItem: DiscoveryItem): UnActionTask {
        campaignId = discoveryItem.campaignId
        title = discoveryItem.title
        body = discoveryItem.body
        packageName = discoveryItem.packageName
        iconUrl = discoveryItem.iconUrl
        imageUrl = discoveryItem.imageUrl
        impressionUrl = discoveryItem.impressionUrl
        clickUrl = discoveryItem.clickUrl
        noticeUrl = discoveryItem.noticeUrl
        cta = discoveryItem.cta
        totalReward = discoveryItem.totalReward
        taskStepDesc = discoveryItem.taskStepDesc
        taskId = discoveryItem.taskId
        taskType = discoveryItem.taskType
        // Records when the offer was taken, not any time carried by the item.
        clickTime = System.currentTimeMillis()
        offerType = discoveryItem.offerType
        // Any taskType other than 1, not only 2, stores the event list.
        taskListString = if (taskType == 1)
            taskListToJson(discoveryItem.taskList)
        else eventTaskListToJson(discoveryItem.eventTaskList)
        return this
    }
}
