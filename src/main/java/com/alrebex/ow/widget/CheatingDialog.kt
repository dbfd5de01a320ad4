/*
 * Shows the risk-control notice as an overlay through OverlayDialog.attach and wires its confirm
 * button to the caller's callback. closeDialog removes it, and calling showDialog again replaces
 * the previous overlay.
 */
package com.alrebex.ow.widget

import android.app.Activity
import android.view.View
import com.alrebex.open.R

/**
 * The notice shown on a device under risk control.
 */
internal class CheatingDialog : OverlayDialog() {

    fun showDialog(activity: Activity, onConfirm: () -> Unit) {
        attach(activity, R.layout.roulax_wall_dialog_cheating)
            .findViewById<View>(R.id.roulax_cheating_confirm).setOnClickListener { onConfirm() }
    }

    fun closeDialog() {
        close()
    }
}
