package com.alrebex.ow.widget

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.alrebex.open.R

/**
 * The notice before playing an offer once the user's play time of the period is used up.
 */
internal open class TimeLimitDialog(
    @StringRes private val content: Int = R.string.roulax_owscreens_time_limit_content
) : OverlayDialog() {

    fun show(activity: Activity, onConfirm: () -> Unit) {
        attach(activity, R.layout.roulax_wall_dialog_time_limit).apply {
            // The default text is the play-time notice. TaskTimeLockDialog passes its own string
            // for the same layout.
            findViewById<TextView>(R.id.roulax_time_limit_content).setText(content)
            findViewById<View>(R.id.roulax_time_limit_confirm).setOnClickListener { onConfirm() }
        }
    }

    fun dismiss() {
        close()
    }
}
