package com.alrebex.ow.core.pack.listener

import com.alrebex.ow.core.bean.UsageBean

/**
 * UsageManager implements this and forwards every call to TaskManager.onStepChanged.
 */
fun interface UsageStepListener {

    /**
     * [step] is the task step [usageBean] has reached; [isNewSession] tells that the app has just been
     * opened for the first time since it was observed (step 1 then).
     */
    fun onStepChanged(usageBean: UsageBean, step: Int, isNewSession: Boolean)
}
