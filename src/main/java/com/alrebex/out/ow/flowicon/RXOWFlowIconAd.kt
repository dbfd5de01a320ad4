/*
 * Offer-wall flow icon: set an OWFlowConfig, show it in an Activity, hide it, dismiss it.
 */
package com.alrebex.out.ow.flowicon

import android.app.Activity

interface RXOWFlowIconAd {

    fun setOWFlowConfig(config: OWFlowConfig)

    fun show(activity: Activity)

    fun hide()

    fun dismiss()
}
