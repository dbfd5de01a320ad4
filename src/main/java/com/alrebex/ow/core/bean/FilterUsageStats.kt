/*
 * Persists a snapshot of a discovery item's display and task fields, plus a usage timestamp, as
 * one row of the rx_ow_usagecache table. An empty instance can be filled by parseFromDiscovery,
 * which copies every content field from a DiscoveryItem and takes the timestamp from its caller.
 */
package com.alrebex.ow.core.bean

import com.alrebex.ow.mvp.model.entity.DiscoveryItem
import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity
import com.alrebex.rcommonlib.freeza.annotation.PrimaryKey

/**
 * campaign_id is the primary key, so each campaign id maps to at most one stored row; every other
 * column has a non-null default.
 */
@Entity(tableName = "rx_ow_usagecache")
data class FilterUsageStats(
    @ColumnInfo(name = "campaign_id")
    @PrimaryKey
    var campaignId: String = "",
    @ColumnInfo(name = "title")
    var title: String = "",
    @ColumnInfo(name = "body")
    var body: String = "",
    @ColumnInfo(name = "package_name")
    var packageName:String = "",
    @ColumnInfo(name = "icon")
    var iconUrl: String = "",
    @ColumnInfo(name = "image")
    var imageUrl: String = "",
    @ColumnInfo(name = "impression_url")
    var impressionUrl: String = "",
    @ColumnInfo(name = "click_url")
    var clickUrl: String = "",
    @ColumnInfo(name = "notice_url")
    var noticeUrl:String = "",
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
    @ColumnInfo(name = "usage_time")
    var usageTime:Long = 0L,
) {
    // Explicit no-arg constructor; unlike the parameter defaults it sets taskType to 0
    constructor() : this("", "", "",
        "", "",
        "", "", "", "", "",
        0,"",0,0,0L)

    /**
     * Overwrites all fifteen properties in place, fourteen from the item and usageTime from the
     * argument, so nothing from an earlier parse survives and equality and hash codes change with
     * the new values.
     */
    fun parseFromDiscovery(discoveryItem: DiscoveryItem,usageTime:Long){

        this.campaignId = discoveryItem.campaignId
        this.title = discoveryItem.title
        this.body = discoveryItem.body
        this.packageName = discoveryItem.packageName
        this.iconUrl = discoveryItem.iconUrl
        this.imageUrl = discoveryItem.imageUrl
        this.impressionUrl = discoveryItem.impressionUrl
        this.clickUrl = discoveryItem.clickUrl
        this.noticeUrl = discoveryItem.noticeUrl
        this.cta = discoveryItem.cta
        this.totalReward = discoveryItem.totalReward
        this.taskStepDesc = discoveryItem.taskStepDesc
        this.taskId = discoveryItem.taskId
        this.taskType = discoveryItem.taskType
        this.usageTime = usageTime

    }


}
