/*
 * Builds the end card shown after a video ad inside the host activity: the layout is picked from
 * offer.endCardId, then initViews fills it from the offer and reports onShown to the callback. Ids
 * listed in initViews get a fixed mix of image, offer info and CTA text, while any other id goes
 * through setupContent, which shows the end card either as an image or as an InteractiveView. The
 * close button reports onClose and then finishes the activity.
 */
package com.alrebex.playercommon.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.alrebex.cache.database.entity.OfferVideo
import com.alrebex.cache.database.entity.Setting
import com.alrebex.open.R
import com.alrebex.playercommon.business.PlayerCallback
import com.alrebex.rcommonlib.ext.ImageLoader
import com.alrebex.rcommonlib.view.StarLevelView
import com.alrebex.utils.AdUtils



@SuppressLint("ViewConstructor")
class EndCardView(
    private val activity: Activity,
    private val offer: OfferVideo,
    private val setting: Setting,
    private val callback: PlayerCallback?
) : FrameLayout(activity) {

    /**
     * Inflation must come before initViews, because every lookup there reads views from the
     * inflated layout; 104 and 102 pick other layouts and all remaining ids share the default one.
     */
    init {
        View.inflate(context, when (offer.endCardId) {
            104 -> R.layout.roulax_activity_video_end_card_2
            102 -> R.layout.roulax_activity_video_end_card_3
            else -> R.layout.roulax_activity_video_end_card
        }, this)
        initViews()
    }

    private fun setupContent() {
        // Image end cards are shown directly, anything else is loaded as an interactive page
        if (offer.endCard.endsWith("jpg") || offer.endCard.endsWith("png")) {
            loadEndCardImage()
            // This writes into the offer object itself, so later readers of endCardCta also see
            // the filled-in text.
            if (offer.endCardCta.isEmpty()) {
                offer.endCardCta = "install"
            }
            bindCta()
        } else {
            // The interactive page is added on top of the inflated layout as a further child of
            // this frame.
            addView(InteractiveView(activity, offer, callback))
        }
    }

    private fun onCloseClick(view: View) {
        callback?.onClose(offer)
        activity.finish()
    }

    private fun initViews() {
        findViewById<View>(R.id.roulax_video_end_card_close).run {
            AdUtils.applyCloseStyle(this, setting)
            setOnClickListener(::onCloseClick)
        }
        // Ids 109 and 110 hide the whole info layer, while 103, 105, 107 and 108 hide only the
        // offer info block and still show the CTA.
        when (offer.endCardId) {
            101, 102, 106 -> {
                loadEndCardImage()
                bindOfferInfo()
            }

            104 -> {
                bindOfferInfo()
            }

            103, 105, 107, 108 -> {
                setBasicLayerVisible(false)
                loadEndCardImage()
                bindCta()
            }

            109, 110 -> {
                findViewById<View>(R.id.roulax_video_end_card_info_layer).visibility = GONE
                loadEndCardImage()
            }

            else -> setupContent()
        }
        // Fires after every branch, including the interactive one, whose page may still be loading
        // at this point.
        callback?.onShown(offer)
    }

    private fun loadEndCardImage() {
        ImageLoader.loadImage(
            findViewById<ImageView>(R.id.roulax_video_end_card_image), offer.endCard
        )
    }

    private fun bindCta() {
        findViewById<TextView>(R.id.roulax_rv_end_card_cta).text = offer.endCardCta
    }

    private fun bindOfferInfo() {
        setBasicLayerVisible(true)
        ImageLoader.loadRounded(
            findViewById<ImageView>(R.id.roulax_video_end_card_icon), offer.icon, 10f
        )
        findViewById<TextView>(R.id.roulax_video_end_card_title).text =
            offer.title
        findViewById<TextView>(R.id.roulax_video_end_card_desc).text =
            offer.desc
        findViewById<TextView>(R.id.roulax_video_end_card_star).text =
            "${offer.rating}"
        findViewById<StarLevelView>(R.id.roulax_video_end_card_star_view).setStarCount(
            offer.rating.toInt()
        )
        bindCta()
    }

    private fun setBasicLayerVisible(visible: Boolean) {
        // A safe call because findViewById returns null when the chosen layout lacks this block,
        // which makes the call do nothing.
        findViewById<View>(R.id.roulax_video_end_card_offer_info)?.run {
            visibility = if (visible) VISIBLE else GONE
        }
    }
}
