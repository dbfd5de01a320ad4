package com.alrebex.ow.widget

import android.app.Activity
import android.view.View
import com.alrebex.open.R

/**
 * The notice before playing an offer once the user's play time of the period is used up.
 */
internal class TimeLimitDialog : OverlayDialog() {

    fun show(activity: Activity, onConfirm: () -> Unit) {
        attach(activity, R.layout.roulax_wall_dialog_time_limit)
            .findViewById<View>(R.id.roulax_time_limit_confirm).setOnClickListener { onConfirm() }
    }

    fun dismiss() {
        close()
    }
}
