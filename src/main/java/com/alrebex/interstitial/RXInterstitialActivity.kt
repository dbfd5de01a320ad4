/*
 * Shows a cached interstitial offer as a full-screen activity, built on the hooks of
 * BaseVideoActivity. loadOfferVideo finds the offer for the unit and, as a side effect, creates
 * the controller. That controller's PlayerCallback receives every error, ready and close event
 * raised here, so events go nowhere before loadOfferVideo runs or when no offer is found. When the
 * base class skips its setup, onSetupSkipped picks a full or half layout, binds the CTA and
 * description, and starts a Glide image load whose outcome is reported as ready or error. Close
 * and unavailable events are reported before the activity finishes.
 */
package com.alrebex.interstitial

import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import com.alrebex.RXError
import com.alrebex.cache.database.entity.OfferVideo
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.InterstitialRepository
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.open.R
import com.alrebex.playercommon.business.PlayerCallback
import com.alrebex.playercommon.ui.BaseVideoActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.alrebex.utils.AdUtils

class RXInterstitialActivity : BaseVideoActivity() {

    /**
     * Resolved once, on the first getSetting call: the unit's own setting, or the default
     * interstitial setting when the repository has none for this unit.
     */
    private val settingDelegate = lazy {
        SettingRepository.getSetting(unitId) ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_INTERSTITIAL)
    }

    private var controller: InterstitialController? = null

    override fun isImmersive(): Boolean {
        return AdUtils.isImmersive(template.templateId, offerVideo?.image)
    }

    override fun getAdController(): PlayerCallback? {
        return controller?.getPlayerCallback()
    }

    override fun loadOfferVideo(): OfferVideo? {
        return InterstitialRepository.find(unitId)?.also {
            controller = InterstitialControllerFactory.create(it.unitId)
        }
    }

    override fun getSetting(): Setting {
        return settingDelegate.value
    }

    /**
     * Reports CACHE_NULL with no offer attached, then closes the screen.
     */
    override fun onVideoUnavailable() {
        controller?.getPlayerCallback()
            ?.onError(null, RXError.CACHE_NULL)
        finish()
    }

    override fun onCloseRequested() {
        this.controller?.getPlayerCallback()
            ?.onClose(offerVideo)
        finish()
    }

    override fun usesVideoPlayer(): Boolean {
        return AdUtils.usesVideoPlayer(template.templateId, offerVideo?.image)
    }

    override fun onSetupSkipped() {
        // Set the layout.
        setContentView(
            if (isImmersive()) {
                R.layout.roulax_activity_interstitial
            } else {
                R.layout.roulax_activity_interstitial_half
            }
        )
        loadImage(offerVideo?.image)
        offerVideo?.let { offer ->
            findViewById<TextView>(R.id.roulax_ad_cta).text = offer.cta
            // The description view is looked up with ?., so a layout without that view is simply
            // skipped.
            findViewById<TextView>(R.id.roulax_ad_desc)?.text = offer.desc
        }
    }

    private fun loadImage(url: String?) {
        // A null or empty URL is reported as AD_ERROR_OFFER and no Glide request is made, so
        // onReady is never sent for this offer.
        if (url.isNullOrEmpty()) {
            getAdController()
                ?.onError(offerVideo, RXError.AD_ERROR_OFFER)
            return
        }
        val image = findViewById<ImageView>(R.id.roulax_inter_image)
        Glide.with(image.context)
            .load(url)
            .timeout(10000)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Only the first root cause decides the error. An HttpException maps to
                    // INTERSTITIAL_HTTP_ERROR. Anything else, including no cause at all, maps to
                    // the unknown-error code with the cause's message or "unknown".
                    val cause = e?.rootCauses?.getOrNull(0)
                    if (cause is HttpException) {
                        getAdController()?.onError(
                            offerVideo,
                            RXError.INTERSTITIAL_HTTP_ERROR
                        )
                    } else {
                        getAdController()?.onError(
                            offerVideo,
                            RXError(
                                RXError.ERROR_CODE_INTERSTITIAL_UNKNOWN_ERROR,
                                cause?.localizedMessage ?: "unknown",
                            )
                        )
                    }
                    // Returning false lets Glide carry on with its own failure handling on the
                    // target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    getAdController()
                        ?.onReady(offerVideo)
                    // Returning false lets Glide still place the drawable into the ImageView after
                    // onReady is reported.
                    return false
                }

            })
            .into(image)
    }
}
