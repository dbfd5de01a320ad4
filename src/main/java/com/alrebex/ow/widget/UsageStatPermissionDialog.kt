/*
 * A full-size FrameLayout that holds the usage-access request layout and starts hidden. The owner
 * adds it over its content, wires the reject and accept buttons, then calls show.
 */
package com.alrebex.ow.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.alrebex.open.R

/**
 * The request for the usage-access permission, a view the activity adds over its content.
 */
@SuppressLint("ViewConstructor")
internal class UsageStatPermissionDialog(context: Context) : FrameLayout(context) {

    init {
        inflate(context, R.layout.roulax_wall_dialog_usagestats, this)
        // Clickable so it takes taps instead of letting them reach the views beneath it while
        // visible.
        isClickable = true
        visibility = View.GONE
    }

    fun setRejectListener(listener: () -> Unit) {
        findViewById<View>(R.id.roulax_usagestats_reject).setOnClickListener { listener() }
    }

    fun setAcceptListener(listener: () -> Unit) {
        findViewById<View>(R.id.roulax_usagestats_accept).setOnClickListener { listener() }
    }

    fun show() {
        visibility = View.VISIBLE
    }
}
