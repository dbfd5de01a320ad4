/*
 * Success panel shown after a phone prize is submitted, with its description taken from a string
 * resource. The check button passes this dialog to the caller's callback, and the close icon
 * dismisses it.
 */
package com.alrebex.ow.mvp.view.dialog

import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alrebex.open.R
import com.alrebex.ow.widget.BasePressBackDialog

class PhonePrizeSubmittedDialog(
    activity: FragmentActivity,
    private val onCheckPrizeClickListener: (PhonePrizeSubmittedDialog) -> Unit,
    private val onCloseListener: () -> Unit
) : BasePressBackDialog(activity) {

    init {
        val layout = inflate(activity, R.layout.roulax_wall_dialog_prize_submitted, this)
        // swallow clicks so they don't reach the views underneath
        layout.setOnClickListener { }
        findViewById<ImageView>(R.id.roulax_prize_submitted_close).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.roulax_prize_check).setOnClickListener { onCheckPrizeClickListener.invoke(this) }
        findViewById<TextView>(R.id.roulax_prize_submitted_desc).text = activity.getString(R.string.roulax_prize_phoneprize_submitted)
    }

    /**
     * Runs onCloseListener on every dismiss call, including the one from the close icon, before
     * the base dismissal. The check button alone does not trigger it.
     */
    override fun dismiss() {
        onCloseListener.invoke()
        super.dismiss()
    }
}
