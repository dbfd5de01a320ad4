/*
 * Flow icon ad: set a FlowConfig, show it in an Activity, hide it, dismiss it.
 */
package com.alrebex.out.flowicon

import android.app.Activity

interface RXFlowIconAd {

    fun setFlowConfig(config: FlowConfig)

    fun show(activity: Activity)

    fun hide()

    fun dismiss()
}
