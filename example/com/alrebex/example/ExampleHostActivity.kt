/*
 * Shows how a host screen uses the SDK. onCreate makes a FrameLayout the content view and starts
 * SDK initialisation. Only the success callback goes on to load the banner and the offer-wall
 * icon, so neither ad is requested before the SDK reports success. The banner arrives as an ad
 * object: its event listener is set, then render is called, and a successful render hands back a
 * view that is added to the container. The icon is kept in wallIcon, loaded into an ImageView with
 * Glide and placed in the bottom end corner, and tapping it calls the icon's click.
 */
package com.alrebex.example

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.out.banner.RXBannerAd
import com.alrebex.out.banner.RXBannerEventListener
import com.alrebex.out.ow.nativeicon.RXOWNativeIcon
import com.alrebex.out.ow.nativeicon.RXOWNativeIconEventListener
import com.alrebex.ow.api.RXWallApi
import com.bumptech.glide.Glide

/**
 * A host app's screen, as an app that embeds the SDK writes it: it initialises the SDK with its
 * app id, shows a banner, and opens the offer wall through an offer-wall native icon.
 */
class ExampleHostActivity : Activity() {

    /**
     * Holds the rendered banner view; lateinit because it is created in onCreate, before any SDK
     * callback can reach it.
     */
    lateinit var bannerContainer: FrameLayout
    /**
     * Null until the icon load succeeds, so a non-null value tells code outside the callback that
     * the icon has arrived.
     */
    var wallIcon: RXOWNativeIcon? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bannerContainer = FrameLayout(this)
        setContentView(bannerContainer)
        // An empty app id, a missing GDPR authority or a second init while one runs all come back
        // through onSDKInitFailure, and here they are only logged.
        RXSDK.init("demo_app", object : RXSDK.RXSDKInitListener {
            override fun onSDKInitSuccess() {
                log("SDK init success")
                loadBanner()
                loadOfferWallIcon()
            }

            override fun onSDKInitFailure(rxError: RXError?) {
                log("SDK init failure: $rxError")
            }
        })
    }

    private fun loadBanner() {
        RXSDK.createRXSdkAd().loadBanner(this, "banner_unit", object : RXSdkAd.RXBannerAdListener {
            override fun success(adInfo: RXAdInfo, bannerAd: RXBannerAd) {
                log("banner loaded: ${adInfo.getAdInfoString()}")
                // render reports its outcome through this listener, so the listener is set before
                // render is called.
                bannerAd.setRXBannerListener(object : RXBannerEventListener {
                    override fun onAdClick(adInfo: RXAdInfo) = log("banner clicked")
                    override fun onAdClose(adInfo: RXAdInfo) = log("banner closed")
                    override fun onAdShow(adInfo: RXAdInfo) = log("banner shown")
                    override fun onRenderFail(adInfo: RXAdInfo, rxError: RXError) = log("banner render failure: $rxError")
                    override fun onRenderSuccess(view: View) {
                        log("banner rendered")
                        bannerContainer.addView(view)
                    }
                })
                bannerAd.render()
            }

            override fun failure(adInfo: RXAdInfo, error: RXError) = log("banner failure: $error")
        })
    }

    private fun loadOfferWallIcon() {
        // SdkAdDispatcher refuses offer-wall loads with OW_USER_ID_IS_NULL while RXWallImpl's user
        // id is empty, so a user id is set before loadOWNativeIcon.
        RXWallApi.setUserId("demo_user")
        RXSDK.createRXSdkAd().loadOWNativeIcon("ow_native_icon_unit", object : RXSdkAd.RXOWNativeIconAdListener {
            override fun success(adInfo: RXAdInfo, nativeIcon: RXOWNativeIcon) {
                log("offer-wall icon loaded: ${nativeIcon.getIconResource()}")
                nativeIcon.setRXOWNativeIconListener(object : RXOWNativeIconEventListener {
                    override fun onAdShowSuccess(adInfo: RXAdInfo) = log("offer-wall icon shown")
                })
                wallIcon = nativeIcon
                // The qualified this is needed because inside the listener object a bare this is
                // the listener, not a Context.
                val iconView = ImageView(this@ExampleHostActivity).apply {
                    // Inside apply, this is the ImageView, which serves as both Glide's context
                    // source and its target.
                    Glide.with(this).load(nativeIcon.getIconResource()).into(this)
                    setOnClickListener { nativeIcon.click() }
                }
                // addContentView adds the icon next to the banner container instead of replacing
                // it, as a 160 by 160 pixel view anchored at the bottom end.
                addContentView(iconView, FrameLayout.LayoutParams(160, 160, Gravity.BOTTOM or Gravity.END))
            }

            override fun failure(adInfo: RXAdInfo, error: RXError) = log("offer-wall icon failure: $error")
        })
    }

    private fun log(message: String) = println("[example] $message")
}
