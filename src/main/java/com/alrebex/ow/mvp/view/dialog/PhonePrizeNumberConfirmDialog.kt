/*
 * Shows a panel where the user types the phone number for a phone prize, with the prize's country
 * prefix displayed after a leading plus. The confirm button passes this dialog and the typed text
 * to the caller's callback.
 */
package com.alrebex.ow.mvp.view.dialog

import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alrebex.open.R
import com.alrebex.ow.mvp.model.entity.PhonePrizeBean
import com.alrebex.ow.widget.BasePressBackDialog

class PhonePrizeNumberConfirmDialog(
    activity: FragmentActivity,
    private val phonePrizeBean: PhonePrizeBean,
    private val onConfirmClickListener: (PhonePrizeNumberConfirmDialog, String) -> Unit
) : BasePressBackDialog(activity) {

    init {
        val layout = inflate(activity, R.layout.roulax_wall_dialog_phone_prize_numberedit, this)
        // swallow clicks so they don't reach the views underneath
        layout.setOnClickListener { }
        findViewById<TextView>(R.id.roulax_phone_prize_number_edit_btn).setOnClickListener {
            // The text goes over exactly as typed and may be empty. Nothing here dismisses the
            // dialog, so the callback decides whether to close it.
            onConfirmClickListener.invoke(this, findViewById<EditText>(R.id.roulax_phone_prize_number_edit).text.toString())
        }
        // For a prefix of 91 the label reads "+91".
        findViewById<TextView>(R.id.roulax_phone_prize_number_pref_value).text = "+${phonePrizeBean.phonePrefix}"
    }
}
