/*
 * Back-press dialog for exchanging a phone prize, showing its icon and value. An exchange tap
 * passes the dialog instance to onExchangeClickListener and leaves it open. A close tap goes
 * through dismiss, which calls onCloseListener before the base dismissal runs.
 */
package com.alrebex.ow.mvp.view.dialog

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alrebex.open.R
import com.alrebex.ow.mvp.model.entity.PhonePrizeBean
import com.alrebex.ow.widget.BasePressBackDialog
import com.bumptech.glide.Glide

class PhonePrizeExchangeDialog(
    activity: FragmentActivity,
    private val phonePrizeBean: PhonePrizeBean,
    private val onExchangeClickListener: (PhonePrizeExchangeDialog) -> Unit,
    private val onCloseListener: () -> Unit
) : BasePressBackDialog(activity) {

    init {
        val containerView =
            inflate(activity, R.layout.roulax_wall_dialog_phone_prize_exchange, this)
        containerView.setOnClickListener {
            //Perform nothing, just intercept the click event.
        }
        //close btn
        findViewById<ImageView>(R.id.roulax_phone_prize_exchange_close).setOnClickListener {
            dismiss()
        }
        //exchange btn
        findViewById<TextView>(R.id.roulax_phone_prize_exchange_btn).setOnClickListener {
            onExchangeClickListener.invoke(this)
        }

        //icon
        findViewById<ImageView>(R.id.roulax_phone_prize_exchange_icon).apply {
            // The icon load uses the dialog's own context, so the image request is tied to the
            // hosting activity.
            Glide.with(context)
                .load(phonePrizeBean.icon)
                .into(this)
        }
        findViewById<TextView>(R.id.roulax_phone_prize_exchange_value).apply {
            // The value is shown as bare text, e.g. 50 displays as "50", with no unit added here.
            text = phonePrizeBean.value.toString()
        }
    }

    override fun dismiss() {
        onCloseListener.invoke()
        super.dismiss()
    }
}
