/*
 * Second confirmation step that shows the prize's full number, prefix and number together, so the
 * user can check it. Confirm hands this dialog to the callback, while cancel dismisses it, which
 * also notifies the close listener.
 */
package com.alrebex.ow.mvp.view.dialog

import android.annotation.SuppressLint
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alrebex.open.R
import com.alrebex.ow.mvp.model.entity.PhonePrizeBean
import com.alrebex.ow.widget.BasePressBackDialog

@SuppressLint("SetTextI18n")
class PhonePrizeNumberSecConfirmDialog(
    activity: FragmentActivity,
    private val phonePrizeBean: PhonePrizeBean,
    private val onConfirmClickListener: (PhonePrizeNumberSecConfirmDialog) -> Unit,
    private val onCloseListener: () -> Unit
) : BasePressBackDialog(activity) {

    init {
        val layout = inflate(activity, R.layout.roulax_wall_dialog_phone_prize_numberconfirm, this)
        // swallow clicks so they don't reach the views underneath
        layout.setOnClickListener { }
        findViewById<TextView>(R.id.roulax_phone_prize_number_confirm).setOnClickListener { onConfirmClickListener.invoke(this) }
        // For prefix 44 and number 7700900000 this reads "+44 7700900000".
        findViewById<TextView>(R.id.roulax_phone_prize_number_confirm_text).text = "+${phonePrizeBean.phonePrefix} ${phonePrizeBean.phoneNumber}"
        findViewById<TextView>(R.id.roulax_phone_prize_number_cancel).setOnClickListener { dismiss() }
    }

    /**
     * Every call to dismiss, from cancel or from outside, fires onCloseListener before the base
     * dismissal. Confirm does not dismiss, so the listener fires after a confirm only if the
     * callback itself dismisses.
     */
    override fun dismiss() {
        onCloseListener.invoke()
        super.dismiss()
    }
}
