/*
 * Carries one offer's progress as a mutable data class: finished step, status, reward, countdown,
 * availability times and a task list stored as a single string.
 */
package com.alrebex.ow.core.bean

data class ReportStepBean(
    var offerId: String,
    var finishStep: Int,
    var startTime: Long,
    var offerStatus: Int,
    var taskListString: String,
    var myReward: Int,
    var taskAvailableTime: Long,
    var countdown: Long,
    var globalAvailableTime: Long,

) {
    /**
     * These defaults set offerStatus and both availability times to 1.
     */
    constructor() : this("", 0, 0L, 1, "",0,1,0,1)

    // Copy keeping every current value
    fun copy(): ReportStepBean {
        return ReportStepBean(offerId, finishStep, startTime, offerStatus, taskListString, myReward,
            taskAvailableTime, countdown, globalAvailableTime)
    }
}
