/*
 * Shows a loading image that turns endlessly about its center, one full turn every 800 ms,
 * starting as soon as the view is built, and it swallows taps while on screen.
 */
package com.alrebex.playercommon.ui

import android.content.Context
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.FrameLayout

import com.alrebex.open.R

class VideoLoadingView(
    context: Context
) : FrameLayout(context) {

    private val animation = RotateAnimation(
        0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        repeatCount = RotateAnimation.INFINITE
        duration = 800
    }

    init {
        inflate(context, R.layout.roulax_view_video_loading, this)
        setOnClickListener(::onTap)
        findViewById<View>(R.id.roulax_video_loading_image).startAnimation(animation)
    }

    private fun onTap(view: View) {
        // Consumes taps so they do not reach the views underneath
    }
}
