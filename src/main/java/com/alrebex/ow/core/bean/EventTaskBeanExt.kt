/*
 * True when any listed event task is a countdown or time-limit task.
 */
package com.alrebex.ow.core.bean

import com.alrebex.ow.mvp.model.entity.EventTaskBean

fun List<EventTaskBean>.eventTaskHasTimeTaskType(): Boolean {
    return any { it.isCountdownTask() || it.isTimeLimitTask() }
}
