/*
 * Shows an overlay with a status message placed just below or just above a given vertical
 * position, and removes itself when its background is touched. The message reads as available when
 * status is 2 and as pending for any other value.
 */
package com.alrebex.ow.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alrebex.open.R
import com.alrebex.rcommonlib.ext.DimensionUtil
import com.alrebex.rcommonlib.utils.RXLogUtil

@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
class TaskStatusQuesView(
    context: Context,
    offsetY: Int,
    status: Int
): ConstraintLayout(context) {
    init {
        View.inflate(context, R.layout.roulax_wall_layout_task_status_ques, this)
        val ques = findViewById<TextView>(R.id.roulax_wall_task_status_ques_content)
        val margin = DimensionUtil.dp2px(context, 12f)
        // A position in the lower half of the screen puts the message above it. With heightPixels
        // 2000 and offsetY 1500, 1000 < 1500, so isTop is true.
        val isTop = resources.displayMetrics.heightPixels / 2 < offsetY
        RXLogUtil.d("is top $isTop, $offsetY")
        if (isTop) {
            ques.setBackgroundResource(R.drawable.roulax_wall_img_bg_task_status_down)
            // Deferred until after layout because ques.height is 0 before measurement. The
            // message's bottom then sits margin pixels above offsetY.
            ques.post {
                ques.y = (offsetY - ques.height - margin).toFloat()
            }
        } else {
            ques.y = (offsetY + margin).toFloat()
        }

        // Swallow clicks so touching the content does not dismiss the view
        ques.setOnClickListener {

        }

        val text = if (status == 2) {
            resources.getString(R.string.roulax_content_available)
        } else {
            resources.getString(R.string.roulax_content_pending)
        }
        ques.text = text
        // Returning true consumes each touch, so the first touch anywhere on the background
        // removes the view.
        findViewById<View>(R.id.roulax_wall_task_status_ques_bg).setOnTouchListener { _, _ ->
            RXLogUtil.d("task status view on touch")
            dismiss()
            true
        }
    }

    /**
     * Does nothing when the view is already detached. Exceptions from the cast or the removal are
     * caught and printed.
     */
    private fun dismiss() {
        try {
            if (this.parent != null) {
                (this.parent as ViewGroup).removeView(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
