/*
 * A dialog with no title and a transparent window that back presses can't cancel. Its spinner
 * animation starts on each show; showDialog and closeDialog only show and dismiss it.
 */
package com.alrebex.ow.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import com.alrebex.open.R

/**
 * A spinning wheel over the screen while the wall waits for the server.
 */
internal class LoadingDialog(context: Context) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.roulax_wall_dialog_loading)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back and outside taps don't close it; only closeDialog, or dismiss, does.
        setCancelable(false)
    }

    override fun show() {
        super.show()
        // The animation restarts on every show. The linear interpolator keeps the spin at a
        // constant speed instead of easing at each turn.
        findViewById<ImageView>(R.id.roulax_loading_icon).startAnimation(
            AnimationUtils.loadAnimation(context, R.anim.roulax_wall_loading_temp1).apply {
                interpolator = LinearInterpolator()
            }
        )
    }

    fun showDialog() {
        show()
    }

    fun closeDialog() {
        dismiss()
    }
}
