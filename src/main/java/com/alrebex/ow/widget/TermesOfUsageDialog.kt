package com.alrebex.ow.widget

import android.app.Activity
import android.view.View
import com.alrebex.open.R

/**
 * The offer wall's terms of use, shown before the wall opens for the first time.
 */
internal class TermesOfUsageDialog : OverlayDialog() {

    fun showDialog(activity: Activity, onReject: () -> Unit, onAccept: () -> Unit) {
        attach(activity, R.layout.roulax_wall_dialog_termes_of_usage).apply {
            // Neither button closes the dialog; the caller decides and calls closeDialog.
            findViewById<View>(R.id.roulax_termes_reject).setOnClickListener { onReject() }
            findViewById<View>(R.id.roulax_termes_accept).setOnClickListener { onAccept() }
        }
    }

    fun closeDialog() {
        close()
    }
}
