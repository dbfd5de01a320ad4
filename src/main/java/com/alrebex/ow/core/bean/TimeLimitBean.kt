/*
 * Groups a global available time and countdown with per-offer times.
 */
package com.alrebex.ow.core.bean

data class TimeLimitBean(
    var globalAvailableTime: Long,
    var countdown: Long,
    var tasksAvailableTime: MutableList<TaskAvailableTimeBean>
)
