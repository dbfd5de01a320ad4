/*
 * Back-press dialog for exchanging one in-app prize. It shows the prize's icon, title, value and
 * optional HTML description, and forwards button taps to the caller. The exchange button hands the
 * dialog instance to onExchangeClickListener without dismissing. The close button goes through
 * dismiss, which notifies onCloseListener before the base class dismisses.
 */
package com.alrebex.ow.mvp.view.dialog

import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alrebex.open.R
import com.alrebex.ow.mvp.model.entity.InAppPrize
import com.alrebex.ow.widget.BasePressBackDialog
import com.alrebex.ow.widget.MaxHeightScrollView
import com.bumptech.glide.Glide

class InAppPrizeExchangeDialog(
    private val activity: FragmentActivity,
    private val inAppPrizeBean: InAppPrize,
    private val onExchangeClickListener: (InAppPrizeExchangeDialog) -> Unit,
    private val onCloseListener: () -> Unit
) : BasePressBackDialog(activity) {

    init {
        // With this dialog passed as root, containerView is the dialog view itself, and its empty
        // click listener keeps taps from falling through.
        val containerView =
            inflate(activity, R.layout.roulax_wall_dialog_inapp_prize_exchange, this)
        containerView.setOnClickListener {
            //Perform nothing, just intercept the click event.
        }
        //close btn
        findViewById<ImageView>(R.id.roulax_inapp_prize_exchange_close).setOnClickListener {
            dismiss()
        }
        //exchange btn
        findViewById<TextView>(R.id.roulax_inapp_prize_exchange_btn).setOnClickListener {
            // The dialog stays open here; closing it after an exchange is left to the caller.
            onExchangeClickListener.invoke(this)
        }
        //icon
        findViewById<ImageView>(R.id.roulax_inapp_prize_exchange_icon).apply {
            Glide.with(context).load(inAppPrizeBean.icon).into(this)
        }
        //title
        findViewById<TextView>(R.id.roulax_inapp_prize_exchange_title).apply {
            text = inAppPrizeBean.title
        }
        //value
        findViewById<TextView>(R.id.roulax_inapp_prize_exchange_value).apply {
            // The numeric value is shown as plain text, e.g. 100 displays as "100".
            text = inAppPrizeBean.value.toString()
        }
        val scrollView = findViewById<MaxHeightScrollView>(R.id.roulax_inapp_prize_desc_sv)
        // An empty description hides the whole scroll area. Otherwise the text is parsed as HTML,
        // so markup renders as styling instead of raw tags.
        if (inAppPrizeBean.description.isEmpty()) {
            scrollView.visibility = View.GONE
        } else {
            scrollView.visibility = View.VISIBLE
            scrollView.findViewById<TextView>(R.id.roulax_inapp_prize_desc_text).apply {
                text = Html.fromHtml(inAppPrizeBean.description)
            }
        }
    }

    override fun dismiss() {
        // Every dismiss call, including the close button, notifies the caller first and then runs
        // the base dismissal.
        onCloseListener.invoke()
        super.dismiss()
    }
}
