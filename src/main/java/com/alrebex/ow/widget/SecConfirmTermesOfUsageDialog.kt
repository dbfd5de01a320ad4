package com.alrebex.ow.widget

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.alrebex.open.R

/**
 * The second confirmation after the terms of use were rejected; [showDialog]'s agreementContext is the
 * name of the host app's currency the user would not earn.
 */
internal class SecConfirmTermesOfUsageDialog : OverlayDialog() {

    fun showDialog(activity: Activity, agreementContext: String, onReject: () -> Unit, onAccept: () -> Unit) {
        attach(activity, R.layout.roulax_wall_dialog_sec_confirm_termes).apply {
            findViewById<TextView>(R.id.roulax_sec_termes_content).text =
                activity.getString(R.string.roulax_sec_confirm_termes_content, agreementContext)
            // Neither button closes the dialog; the caller does that through closeDialog.
            findViewById<View>(R.id.roulax_sec_termes_reject).setOnClickListener { onReject() }
            findViewById<View>(R.id.roulax_sec_termes_accept).setOnClickListener { onAccept() }
        }
    }

    fun closeDialog() {
        close()
    }
}
