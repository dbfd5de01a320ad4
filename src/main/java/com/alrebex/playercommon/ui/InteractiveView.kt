/*
 * Shows a non-image end card as a full-size web page inside the ad activity. The web view is
 * created from the offer's end card URL and set up in init. When the first page finishes loading,
 * clicks start being forwarded to the callback, and a close button is added after the delay from
 * the setting. Closing reports onClose and finishes the activity, and the web view goes back to
 * WebViewManager when this view leaves the window.
 */
package com.alrebex.playercommon.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView

import com.alrebex.adlibrary.web.WebViewManager
import com.alrebex.adlibrary.web.listener.RWebViewClickListener
import com.alrebex.adlibrary.web.listener.LocalWebViewClientListener
import com.alrebex.adlibrary.web.webview.RBaseWebView
import com.alrebex.cache.database.entity.OfferRewardVideo
import com.alrebex.cache.database.entity.OfferVideo
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.open.R
import com.alrebex.playercommon.business.PlayerCallback
import com.alrebex.rcommonlib.ext.DimensionUtil
import com.alrebex.rcommonlib.utils.RXLogUtil

@SuppressLint("ViewConstructor")
class InteractiveView(
    private val activity: Activity,
    private val offer: OfferVideo,
    private val callback: PlayerCallback?
) : FrameLayout(activity) {

    private val webView = WebViewManager.createWebView(offer.endCard)
    /**
     * Resolved on first use: the unit's own setting, or else a default keyed by whether the offer
     * is an OfferRewardVideo.
     */
    private val setting: Setting by lazy {
        SettingRepository.getSetting(offer.unitId) ?: SettingRepository.getDefaultSetting(if (offer is OfferRewardVideo) Setting.KEY_DEF_REWARDVIDEO else Setting.KEY_DEF_INTERSTITIAL)
    }

    init {
        setupWebView()
    }

    /**
     * Declared after the init block, so this initializer runs after setupWebView; it limits the
     * first-load work in onPageFinished to one pass, so later page finishes add no more close
     * buttons or listeners.
     */
    private var pageLoaded = false

    private fun setupWebView() {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.show()
        webView.setWebViewClickable(true)
        webView.addClientListener(object : LocalWebViewClientListener {
            override fun onPageStarted(webView: WebView?, url: String?, bitmap: Bitmap?) = Unit

            override fun onPageFinished(webView: WebView?, url: String?) {
                // Only the first finished page does setup; with closeButtonDelayTime 5, the close
                // button is added 5000 ms later through a post on the web view.
                if (!pageLoaded) {
                    pageLoaded = true
                    setupWebClick()
                    // The close button only appears after the configured delay
                    this@InteractiveView.webView.postDelayed({
                        addCloseButton()
                    }, setting.closeButtonDelayTime * 1000L)
                }
            }

            override fun onReceivedHttpError(
                webView: WebView?,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse?
            ) = Unit

            override fun onReceivedError(
                webView: WebView?,
                request: WebResourceRequest,
                error: WebResourceError?
            ) = Unit

            override fun onLoadResource(webView: WebView?, url: String?) = Unit
        })
    }

    private fun onCloseClick(view: View) {
        callback?.onClose(offer)
        activity.finish()
    }

    private fun addCloseButton() {
        // A position of 0 adds no close button; 1 or any value outside 2 to 4 keeps the
        // FrameLayout default gravity, which is top-start.
        if (setting.closeButtonPos != 0) {
            val unit = DimensionUtil.dpToPx(context, 40f)
            val close = ImageView(context).apply {
                setImageResource(R.drawable.ic_rsdk_back)
                contentDescription = context.getString(R.string.roulax_close)
                setOnClickListener(::onCloseClick)
            }
            val params = LayoutParams(unit, unit).apply {
                val margin = DimensionUtil.dpToPx(context, 30f)
                val top = DimensionUtil.dpToPx(context, 40f)
                // The same margins apply on every side, 30 dp horizontally and 40 dp vertically,
                // so the offset fits whichever corner the gravity picks.
                setMargins(margin, top, margin, top)
                when (setting.closeButtonPos) {
                    2 -> gravity = Gravity.END
                    3 -> gravity = Gravity.BOTTOM or Gravity.END
                    4 -> gravity = Gravity.BOTTOM or Gravity.START
                }
            }
            addView(close, params)
        }
    }

    private fun setupWebClick() {
        webView.run {
            // The flag set to true in setupWebView is turned off once the page has loaded, and
            // clicks are then reported through this listener with an empty completion lambda.
            setWebViewClickable(false)
            setRWebViewClickListener(object : RWebViewClickListener {
                override fun onClick() {
                    RXLogUtil.d("on end card h5 click")
                    callback?.onWebClick(offer, {})
                }
            })
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The web view is handed back after the superclass has finished its own detach work.
        WebViewManager.recycleWebView(webView)
    }
}
