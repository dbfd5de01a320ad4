/*
 * Presents one offer-wall native ad as a ConstraintLayout that inflates its own template on
 * render() and reports its lifecycle through a NativeAdListener bound to the request id. render
 * must run on the main thread and succeeds once. It inflates the layout into this view, wires the
 * clicks and sets hasRendered; after that, a window-visibility change reports onAdShown at most
 * once. A click on the ad runs RefreshEngine, whose callback copies the refreshed impression URL
 * and append params into the shared offer, and then reports the click. The "more" button opens a
 * full-screen popup whose close action removes this view from its host, which releases the engine
 * on detach.
 */
package com.alrebex.ow.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.alrebex.RXError
import com.alrebex.cache.database.entity.OfferOWNative
import com.alrebex.open.R
import com.alrebex.out.RXAdInfo
import com.alrebex.out.ow.nativead.RXOWNativeAd
import com.alrebex.out.ow.nativead.RXOWNativeEventListener
import com.alrebex.ow.tools.DebounceClickListener
import com.alrebex.rcommonlib.ext.ImageLoader
import com.alrebex.rcommonlib.utils.ViewUtil

@SuppressLint("ViewConstructor")
internal class OWRXNativeView(
    private val mRequestId: String,
    private var mOfferNative: OfferOWNative,
    pContext: Context
) : ConstraintLayout(pContext), RXOWNativeAd {

    /**
     * Created on first access, which happens during construction because the refreshEngine
     * initializer below reads it.
     */
    private val mAdInfo: RXAdInfo by lazy {
        RXAdInfo(mOfferNative.unitId)
    }

    private val mRXNativeListener: NativeAdListener by lazy {
        NativeAdListener(mRequestId)
    }

    /**
     * Written in initView on the main thread and read in onWindowVisibilityChanged; it also stops
     * render from inflating a second time.
     */
    @Volatile
    private var hasRendered = false
    private lateinit var mRootView: ViewGroup

    val requestId: String
        get() = mRequestId

    private var popupWindow: PopupWindow? = null

    /**
     * Never reset, so onAdShown fires at most once per view instance.
     */
    private var hasCallbackShown = false

    /**
     * Only the impression URL and append params are copied in. mOfferNative itself is never
     * reassigned, so the engine and the listener keep working on the same object.
     */
    private val refreshEngine = RefreshEngine(mOfferNative, mAdInfo) { refreshedOffer ->
        mOfferNative.offerWallImpressionUrl = refreshedOffer.offerWallImpressionUrl
        mOfferNative.appendParams = refreshedOffer.appendParams
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Any detach releases the engine, including the removal done by the popup's close button.
        refreshEngine.release()
    }

    private fun callBackShown() {
        if (!hasCallbackShown && ViewUtil.isVisible(this)) {
            hasCallbackShown = true
            mRXNativeListener.onAdShown(mOfferNative, mAdInfo)
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Reports only after render. Posting defers the check to a later main-thread message
        // instead of running it inside the visibility callback.
        if (visibility == View.VISIBLE && hasRendered) { 
            if (!hasCallbackShown) {
                post {
                    callBackShown()
                }
            }
        }
    }

    override fun render() {
        // onAdRender is reported before any check, so it fires even when the call is then rejected
        // for the wrong thread or a repeat render.
        mRXNativeListener.onAdRender(mOfferNative)
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mRXNativeListener.onAdError(
                mOfferNative,
                mAdInfo,
                RXError(
                    RXError.ERROR_CODE_AD_RENDER,
                    "Please call render in main thread"
                )
            )
            return
        }
        if (!hasRendered) {
            initView()
        } else {
            mRXNativeListener.onAdError(
                mOfferNative, mAdInfo, RXError(
                    RXError.ERROR_CODE_AD_RENDER,
                    "Has already rendered"
                )
            )
        }
    }

    override fun setRXOWNativeListener(pRXNativeEventListener: RXOWNativeEventListener) {
        mRXNativeListener.setListener(pRXNativeEventListener)
    }

    private fun initView() {
        val layoutId = getTemplateLayoutId(mOfferNative.offerWallTemplate)
        // With a non-null root and no attach flag, inflate attaches the template to this view and
        // returns this view, so mRootView is this OWRXNativeView itself.
        mRootView = LayoutInflater.from(context).inflate(layoutId, this) as ViewGroup
        initOfferView()
        hasRendered = true
        mRXNativeListener.onAdRendered(
            mOfferNative,
            mRootView
        )
    }

    private fun initOfferView() {
        mRootView.setOnClickListener(object : DebounceClickListener(2000L) {
            override fun onSingleClick(view: View) {
                // The refresh is started before the click is reported to the listener.
                refreshEngine.refresh()

                mRXNativeListener.onAdClick(
                    mOfferNative,
                    mAdInfo
                )
            }
        })
        // The id is looked up again rather than stored; the single-image branch below is the only
        // layout handled.
        val layoutId = getTemplateLayoutId(mOfferNative.offerWallTemplate)
        when (layoutId) {
            R.layout.roulax_ow_native_single_image -> {
                // Single image template
                val mSingleIcon = findViewById<ImageView>(R.id.roulax_iv_single)
                ImageLoader.load(
                    mSingleIcon,
                    mOfferNative.imageUrl
                )
                findViewById<View>(R.id.roulax_btn_native_single_more).setOnClickListener {
                    showMorDialog()
                }
            }
        }
    }

    @LayoutRes
    private fun getTemplateLayoutId(template: String): Int {
        // Both branches return the single-image layout, so every template value, "10028" or any
        // other, gets the same layout.
        return when (template) {
            "10028" -> R.layout.roulax_ow_native_single_image
            else -> R.layout.roulax_ow_native_single_image
        }
    }

    private fun showMorDialog() {
        // Inflated against this view to get layout params but not attached; the popup hosts it.
        val contentView = LayoutInflater.from(context).inflate(
            R.layout.roulax_ow_dialog_native_more,
            this,
            false
        )
        contentView.findViewById<View>(R.id.roulax_btn_native_more_close)
            .setOnClickListener {
                // mRootView is this view, so its parent is the host container. With no parent the
                // close tap does nothing and the popup stays open.
                val mParentView = mRootView.parent
                mParentView?.run {
                    (this as ViewGroup).removeView(mRootView)
                    popupWindow?.dismiss()
                    mRXNativeListener.onAdClosed(mOfferNative, mAdInfo)
                }
            }
        contentView.findViewById<View>(R.id.roulax_btn_native_more_cancel)
            .setOnClickListener {
                popupWindow?.dismiss()
            }
        // The window is built on the first call only; later calls show that same window again.
        if (popupWindow == null) {
            popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Anchored to this view's window at the top with zero offsets; the match-parent size fills
        // that window.
        popupWindow?.showAtLocation(this, Gravity.TOP, 0, 0)
    }

}
