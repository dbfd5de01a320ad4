package com.alrebex.ow.widget

import android.app.Activity
import android.view.View
import com.alrebex.open.R

/**
 * The notice on a My Apps card whose play time is locked.
 */
internal class TimeLimitDialog2 : OverlayDialog() {

    fun show(activity: Activity, onConfirm: () -> Unit) {
        attach(activity, R.layout.roulax_wall_dialog_time_limit2)
            .findViewById<View>(R.id.roulax_time_limit2_confirm).setOnClickListener { onConfirm() }
    }

    fun dismiss() {
        close()
    }
}
