/*
 * Full-size overlay asking the user to confirm closing; it inflates its layout into itself and
 * forwards the cancel and confirm buttons to the given callbacks.
 */
package com.alrebex.reward

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.alrebex.open.R

@SuppressLint("ViewConstructor")
class CloseAlertDialog(
    context: Context,
    content: String?,
    private val onCancel: () -> Unit,
    private val onConfirm: () -> Unit,
) : FrameLayout(context) {

    init {
        View.inflate(context, R.layout.roulax_dialog_video_close_alert, this)
        // A click listener makes the content area consume taps that land on it.
        findViewById<View>(R.id.roulax_video_alert_content).setOnClickListener {
            // no op
        }
        // With null content, the layout's own text stays.
        content?.let {
            findViewById<TextView>(R.id.roulax_video_alert_text).text = it
        }
        findViewById<View>(R.id.roulax_video_alert_cancel).setOnClickListener {
            onCancel()
        }
        findViewById<View>(R.id.roulax_video_alert_confirm).setOnClickListener {
            onConfirm()
        }
    }
}
