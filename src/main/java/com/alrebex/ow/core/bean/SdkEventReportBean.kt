/*
 * Carries an offer status and a JSON list of task states.
 */
package com.alrebex.ow.core.bean

data class SdkEventReportBean(
    var offerStatus: Int = 1,
    var taskListJson: String = "[]" // 任务状态列表(JSON)
) {
    fun copy(): SdkEventReportBean = SdkEventReportBean(offerStatus, taskListJson)
}
