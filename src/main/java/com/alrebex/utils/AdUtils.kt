package com.alrebex.utils

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.alrebex.cache.database.entity.Setting

object AdUtils {

    /** Interstitial template that plays the video even when the offer has an image. */
    const val TEMPLATE_INTERSTITIAL_VIDEO = 10020

    /** Interstitial template that shows the image offer as a card over a dimmed screen. */
    const val TEMPLATE_INTERSTITIAL_HALF = 10021

    /**
     * Full screen, without the system bars. Only an image offer of the half-screen template is not.
     */
    fun isImmersive(templateId: Int, image: String?): Boolean {
        // Example: template 10021 with an image gives false; 10021 without an image, or any other
        // template, gives true.
        return image.isNullOrEmpty() || templateId != TEMPLATE_INTERSTITIAL_HALF
    }

    /**
     * An offer with an image is an image interstitial and skips the player, unless its template is the video one.
     */
    fun usesVideoPlayer(templateId: Int, image: String?): Boolean {
        // Example: no image uses the player; an image uses it only with template 10020, so an
        // image with 10021 does not.
        return image.isNullOrEmpty() || templateId == TEMPLATE_INTERSTITIAL_VIDEO
    }

    /**
     * Places the close button in the corner the setting names (close_button_pos: 0 none, 1 top left,
     * 2 top right, 3 bottom right, 4 bottom left) and shows it after close_button_delay_time seconds.
     */
    fun applyCloseStyle(closeView: View, setting: Setting) {
        // Position 0 hides the button for good, and no delay timer is started.
        if (setting.closeButtonPos == 0) {
            closeView.visibility = View.GONE
            return
        }
        (closeView.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = when (setting.closeButtonPos) {
                1 -> Gravity.TOP or Gravity.START
                3 -> Gravity.BOTTOM or Gravity.END
                4 -> Gravity.BOTTOM or Gravity.START
                else -> Gravity.TOP or Gravity.END
            }
            closeView.layoutParams = it
        }
        // The delay is in seconds: 5 keeps the button invisible but in the layout for 5000 ms.
        if (setting.closeButtonDelayTime > 0) {
            closeView.visibility = View.INVISIBLE
            closeView.postDelayed({
                closeView.visibility = View.VISIBLE
            }, setting.closeButtonDelayTime * 1000L)
        } else {
            closeView.visibility = View.VISIBLE
        }
    }
}
