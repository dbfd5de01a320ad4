/*
 * A native ad view that binds one cached offer into a template layout and reports its lifecycle
 * through a NativeEventDispatcher. render, on the main thread and only once, inflates the layout,
 * binds the offer and reports it rendered. When the window later becomes visible and the view is
 * on screen, the show event is sent once and NativeRefreshEngine starts. The engine may swap in a
 * new offer, which rebinds the same views; detaching from the window stops it. A "more" button
 * opens a full-screen PopupWindow whose close button removes the view from its parent.
 */
package com.alrebex.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alrebex.RXError
import com.alrebex.cache.database.entity.OfferNative
import com.alrebex.cache.database.entity.Template
import com.alrebex.cache.database.repository.TemplateRepository
import com.alrebex.open.R
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXGameListener
import com.alrebex.out.nativead.RXNativeAd
import com.alrebex.out.nativead.RXNativeEventListener
import com.alrebex.rcommonlib.ext.loadImage
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.alrebex.rcommonlib.utils.isShownOnScreen

@SuppressLint("ViewConstructor")
class RXNativeView(
    val requestId: String,
    private var mOfferNative: OfferNative,
    pContext: Context
) : ConstraintLayout(pContext), RXNativeAd {

    /**
     * Looked up once from the first offer's unit id, so offers swapped in by the refresh engine
     * keep this template.
     */
    private val mTemplate: Template by lazy { TemplateRepository.getTemplate(mOfferNative.unitId) }

    /**
     * Set only after the views are bound in initView; it blocks a second render and gates the show
     * callback.
     */
    @Volatile
    private var hasRendered: Boolean = false

    /**
     * Ensures onAdShow and startRefresh happen at most once per view.
     */
    private var hasCallbackShown: Boolean = false

    private val mAdInfo: RXAdInfo by lazy { RXAdInfo(mOfferNative.unitId) }

    private lateinit var mRootView: ViewGroup

    private val mRXNativeListener by lazy {
        NativeEventDispatcher(requestId, mTemplate.templateId.toString())
    }
    private var popupWindow: PopupWindow? = null

    /**
     * The new offer replaces mOfferNative before the views are rebound, so click, show and close
     * events from then on report the new offer.
     */
    private val refreshEngine: NativeRefreshEngine =
        NativeRefreshEngine(mOfferNative, mAdInfo)
            .apply {
                this.setOnOfferUpdated {
                    mOfferNative = it
                    initOfferView()
                    if (windowVisibility == View.VISIBLE) {
                        this.refresh(mOfferNative)
                    }
                }
            }

    private fun callBackShown() {
        // Needs both the once-only flag and isShownOnScreen; a visible window whose view is off
        // screen sends nothing and waits for the next visibility change.
        if (!hasCallbackShown && isShownOnScreen()) {
            hasCallbackShown = true
            mRXNativeListener.onAdShow(mOfferNative, mAdInfo)
            refreshEngine.startRefresh()
        }
    }

    private fun getTemplateLayoutId(template: Template): Int {
        // Template 10022 uses the large layout; every other id, e.g. 5, falls to the single-image
        // layout, and that choice decides which views initOfferView binds.
        return if (template.templateId == 10022) R.layout.roulax_native_large else R.layout.roulax_native_single_image
    }

    /**
     * Requires mRootView, so it works only after initView; re-run on every offer update, it
     * replaces the click listeners rather than adding more.
     */
    private fun initOfferView() {
        // A click anywhere on the ad reports the click and asks the engine for an immediate
        // refresh.
        mRootView.setOnClickListener {
            mRXNativeListener.onAdClick(mOfferNative, mAdInfo)
            refreshEngine.refreshNow()
        }
        if (getTemplateLayoutId(mTemplate) == R.layout.roulax_native_single_image) {
            val singleImageView = findViewById<ImageView>(R.id.roulax_iv_single)
            singleImageView.loadImage(mOfferNative.image)
            findViewById<View>(R.id.roulax_btn_native_single_more).setOnClickListener { showMorDialog() }
        } else {
            findViewById<View>(R.id.roulax_layer_native_normal).visibility = View.VISIBLE
            val icon = findViewById<ImageView>(R.id.roulax_iv_native_icon)
            Glide
                .with(icon)
                .load(mOfferNative.icon)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(icon)
            val image = findViewById<ImageView>(R.id.roulax_iv_native_img)
            image.loadImage(mOfferNative.image)
            findViewById<TextView>(R.id.roulax_tv_native_name).text = mOfferNative.title
            findViewById<TextView>(R.id.roulax_tv_native_intro).text = mOfferNative.desc
            findViewById<ImageView>(R.id.roulax_btn_native_more).setOnClickListener { showMorDialog() }
            findViewById<TextView>(R.id.roulax_btn_native_install).text = mOfferNative.cta
        }
    }

    private fun initView() {
        // inflate with a non-null root attaches the layout to this view and returns that root, so
        // mRootView is this RXNativeView itself.
        mRootView = LayoutInflater.from(context)
            .inflate(getTemplateLayoutId(mTemplate), this) as ViewGroup
        initOfferView()
        hasRendered = true
        mRXNativeListener.onRendered(mOfferNative, mRootView)
    }

    private fun showMorDialog() {
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.roulax_dialog_native_more, this, false).apply {
                findViewById<View>(R.id.roulax_btn_native_more_close).setOnClickListener {
                    (mRootView.parent as ViewGroup?)?.apply {
                        this.removeView(mRootView)
                        popupWindow?.dismiss()
                        mRXNativeListener.onAdClose(mOfferNative, mAdInfo)
                    }
                }
                findViewById<View>(R.id.roulax_btn_native_more_cancel).setOnClickListener {
                    popupWindow?.dismiss()
                }
            }
        // The popup is built once around the first dialog view and reused on later taps.
        if (popupWindow == null) {
            popupWindow =
                PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Anchored at the top with match-parent size, so it covers the window.
        popupWindow?.showAtLocation(this, Gravity.TOP, 0, 0)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        refreshEngine.stopRefresh()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == View.VISIBLE) {
            if (hasRendered && !hasCallbackShown) {
                // Posted so isShownOnScreen is checked after the current message, once the view
                // has been laid out; a render done before the window turned visible gets its show
                // event here.
                post {
                    callBackShown()
                }
            }
            // Runs on every visible transition, independent of the show check, whenever the engine
            // allows a refresh.
            if (refreshEngine.canRefresh()) {
                refreshEngine.refresh(mOfferNative)
            }
        }
    }

    override fun render() {
        // onRender is reported on every call, even ones then rejected below with
        // ERROR_CODE_AD_RENDER.
        mRXNativeListener.onRender(mOfferNative)
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mRXNativeListener.onError(
                mOfferNative,
                mAdInfo,
                RXError(
                    RXError.ERROR_CODE_AD_RENDER,
                    "Please call render in main thread"
                )
            )
            return
        }
        if (hasRendered) {
            mRXNativeListener.onError(
                mOfferNative, mAdInfo, RXError(
                    RXError.ERROR_CODE_AD_RENDER,
                    "Has already rendered"
                )
            )
            return
        }
        initView()
    }

    override fun setRXGameListener(listener: RXGameListener) {
        // Both listener setters touch the lazy dispatcher, whose creation in turn triggers the
        // template lookup.
        mRXNativeListener.setGameListener(listener)
    }

    override fun setRXNativeListener(pRXNativeEventListener: RXNativeEventListener) {
        mRXNativeListener.setNativeEventListener(pRXNativeEventListener)
    }

}
