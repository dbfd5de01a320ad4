/*
 * Pairs one offer id with that task's available time.
 */
package com.alrebex.ow.core.bean

data class TaskAvailableTimeBean(
    var offerId: Int, // 任务id
    var taskAvailableTime: Long // 任务可用时间
)
