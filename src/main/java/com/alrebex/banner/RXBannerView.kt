/*
 * A banner ad view built from an OfferBanner. render() on the main thread inflates a template
 * layout chosen by template id, then fills either a WebView with the ad markup or native image and
 * text views. Load, shown, click, close and error events go through a dispatcher. The shown event
 * fires once, when content has rendered and the window is visible, whichever happens second, and
 * it starts the refresh engine, whose callback swaps in new offers and rebuilds the views. The
 * hasRendered, hasRenderError and hasCallbackShown flags coordinate these paths.
 */
package com.alrebex.banner

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.alrebex.RXError
import com.alrebex.cache.database.entity.OfferBanner
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.entity.Template
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.cache.database.repository.TemplateRepository
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXGameListener
import com.alrebex.out.banner.RXBannerAd
import com.alrebex.out.banner.RXBannerEventListener
import com.alrebex.open.R
import com.alrebex.rcommonlib.ext.DimensionUtil
import com.alrebex.rcommonlib.ext.ImageLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.RXLogUtil

@SuppressLint("ViewConstructor")
class RXBannerView(
    private val mRequestId: String,
    private var mOfferBanner: OfferBanner,
    pContext: Context
) : ConstraintLayout(pContext), RXBannerAd {


    /**
     * Set by initView during render(); every method that reads it relies on render() having run
     * first.
     */
    private lateinit var mRootView: ViewGroup

    private val mAdInfo by lazy {
        RXAdInfo(mOfferBanner.unitId)
    }

    /**
     * Lazy because it reads mTemplate, which queries the template repository on first use.
     */
    private val mRXBannerListener by lazy {
        BannerEventDispatcher(mRequestId, mTemplate.templateId.toString())
    }

    /**
     * Falls back to the default banner setting when the unit has none of its own.
     */
    private val mSetting: Setting by lazy {
        SettingRepository.getSetting(mOfferBanner.unitId) ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_BANNER)
    }

    private val mTemplate: Template by lazy {
        TemplateRepository.getTemplate(mOfferBanner.unitId)
    }

    /**
     * Created at construction. Its callback replaces the current offer, rebuilds the views, and
     * loads the new offer only while the window is visible.
     */
    private val refreshEngine: BannerRefreshEngine = BannerRefreshEngine(mOfferBanner, mAdInfo).apply {
        setOfferCallback { offer ->
            RXLogUtil.d("on banner view receive offer $offer")
            mOfferBanner = offer
            initOfferView()
            if (windowVisibility == VISIBLE) {
                loadOffer(offer)
            }
        }
    }

    /**
     * Becomes true on the first change to visible, so the close-button timer is scheduled only
     * once.
     */
    @Volatile
    private var hasAttachedToWindow = false

    /**
     * True once content is ready: at once for native offers in initView, or on a clean page finish
     * for markup offers. render() refuses a second call while it is set.
     */
    @Volatile
    private var hasRendered = false

    /**
     * Set by a main-frame network or HTTP error and consumed by the next onPageFinished, which
     * then reports an error instead of a load.
     */
    private var hasRenderError = false

    /**
     * Never reset, so the shown callback fires at most once, whether onPageFinished or
     * onWindowVisibilityChanged gets there first.
     */
    private var hasCallbackShown = false


    /**
     * Reports the impression before starting refresh, so the refresh cycle begins only after the
     * first show.
     */
    private fun callBackShown() {
        mRXBannerListener.onShown(mOfferBanner, mAdInfo)
        refreshEngine.startRefresh()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun getAdmWebView(offerBanner: OfferBanner): WebView {
        // The viewport tag is prepended so the markup lays out at device width with a scale of 1.
        val html = "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width, initial-scale=1\">" +
                offerBanner.adm
        val webView = WebView(context)
        webView.webViewClient = object : WebViewClient() {

            private var firstLoad = true

            // Every navigation from the markup is sent out as an ACTION_VIEW intent, and returning
            // true keeps the web view from loading it. If no app can handle the URL, the failure
            // is only logged.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                try {
                    webView.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    RXLogUtil.e("no activity opens $url: $e")
                }
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {}

            override fun onLoadResource(view: WebView?, url: String?) {

            }

            // A load that saw a main-frame error clears both flags and reports a render error.
            // Otherwise the first finish reports onLoaded, shows the view and, if the window is
            // already visible, posts the shown callback. Later finishes return early.
            override fun onPageFinished(view: WebView?, url: String?) {
                if (hasRenderError) {
                    hasRenderError = false
                    hasRendered = false
                    mRXBannerListener.onError(offerBanner, mAdInfo, RXError(RXError.ERROR_CODE_AD_RENDER, "Ad markup load failed"))
                } else {
                    if (hasRendered) {
                        return
                    }
                    hasRendered = true
                    mRXBannerListener.onLoaded(offerBanner, this@RXBannerView)
                    visibility = VISIBLE
                    if (windowVisibility == VISIBLE && !hasCallbackShown) {
                        hasCallbackShown = true
                        // Posted to the view's queue, so the callback runs after this client
                        // method returns.
                        post { callBackShown() }
                    }
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Errors on subresources such as images are ignored; only a failed main document
                // marks the render as failed.
                if (request?.isForMainFrame == true) {
                    hasRenderError = true
                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                if (request?.isForMainFrame == true) {
                    hasRenderError = true
                }
            }

        }
        webView.loadData(Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64")
        return webView
    }


    /**
     * Templates 10019 and 10020 use the large layout; every other id, including unknown ones, uses
     * the small layout.
     */
    private fun getTemplateLayoutId(template: Template) = when (template.templateId) {
        10019,
        10020 -> R.layout.roulax_banner_large
        else -> R.layout.roulax_banner_small
    }


    /**
     * Runs on first render and again for each refreshed offer. A markup offer replaces the
     * previous WebView, and the old one is destroyed after it is removed. A native offer gets a
     * root click listener and fills either the single-image layer or the normal layer.
     */
    private fun initOfferView() {
        if (mOfferBanner.adm.isNotEmpty()) {
            mRootView.findViewById<ViewGroup>(R.id.roulax_layer_banner_adm).let { container ->
                container.visibility = VISIBLE
                // Read before removeAllViews, because once that call runs the child can no longer
                // be fetched.
                val oldWebView = container.getChildAt(0) as? WebView
                container.removeAllViews()
                oldWebView?.destroy()
                container.addView(getAdmWebView(mOfferBanner), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        } else {
            // A click reports onClick and stops the refresh engine.
            mRootView.setOnClickListener {
                mRXBannerListener.onClick(mOfferBanner, mAdInfo)
                refreshEngine.stopRefresh()
            }
            if (isSingleImage(mTemplate)) {
                mRootView.findViewById<ViewGroup>(R.id.roulax_layer_banner_single_img).visibility = VISIBLE
                val ivSingle = mRootView.findViewById<ImageView>(R.id.roulax_iv_single)
                ImageLoader.load(ivSingle, mOfferBanner.image)
            } else {
                // Only the large layout has an icon slot. If the offer has no icon, the icon is
                // hidden and the text block is given a 5 px right margin, since setMargins takes
                // pixels in left, top, right, bottom order.
                if (getTemplateLayoutId(mTemplate) == R.layout.roulax_banner_large) {
                    val ivBannerIcon = mRootView.findViewById<ImageView>(R.id.roulax_iv_banner_icon)
                    if (mOfferBanner.icon.isEmpty()) {
                        ivBannerIcon.visibility = GONE
                        val tvContainer = mRootView.findViewById<ViewGroup>(R.id.roulax_tv_container_banner)
                        val lp = tvContainer.layoutParams as LayoutParams
                        lp.setMargins(0, 0, 5, 0)
                        tvContainer.layoutParams = lp
                    } else {
                        Glide.with(ivBannerIcon).load(mOfferBanner.icon)
                            .apply(RequestOptions.bitmapTransform(RoundedCorners(3)))
                            .into(ivBannerIcon)
                    }

                }
                mRootView.findViewById<View>(R.id.roulax_layer_banner_normal).visibility = VISIBLE

                val ivBannerImg = mRootView.findViewById<ImageView>(R.id.roulax_iv_banner_img)
                ImageLoader.load(ivBannerImg, mOfferBanner.image)
                mRootView.findViewById<TextView>(R.id.roulax_tv_banner_name).text = mOfferBanner.title
                mRootView.findViewById<TextView>(R.id.roulax_tv_banner_intro).text = mOfferBanner.desc
                mRootView.findViewById<TextView>(R.id.roulax_btn_banner_install).text = mOfferBanner.cta
            }
        }
    }

    private fun initView() {
        // Because inflate with a parent and attachToRoot returns that parent, mRootView is this
        // view itself, which is why the cast to ConstraintLayout in showCloseBtn holds.
        mRootView = LayoutInflater.from(context).inflate(getTemplateLayoutId(mTemplate), this) as ViewGroup
        initOfferView()
        // Native offers are complete at this point, so they are marked rendered and report
        // onLoaded at once. Markup offers wait for onPageFinished.
        if (mOfferBanner.adm.isEmpty()) {
            hasRendered = true
            mRXBannerListener.onLoaded(mOfferBanner, this)
        }
    }

    /**
     * Worked cases: 10018 gives a small banner with title, text and button, and 10020 a large one.
     * 10019 gives a large single-image banner, and any other id a small single-image banner.
     */
    private fun isSingleImage(template: Template): Boolean {
        val tmpId = template.templateId
        return tmpId != 10018 && tmpId != 10020
    }

    private fun showCloseBtn() {
        val imageView = ImageView(context)
        imageView.id = generateViewId()
        // Clicking removes the banner from its host container and reports onClose with no error; a
        // banner with no parent does nothing.
        imageView.setOnClickListener {
            val parent = mRootView.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(mRootView)
                mRXBannerListener.onClose(mOfferBanner, mAdInfo, null)
            }
        }
        imageView.setImageResource(R.drawable.ic_rsdk_banner_close)
        imageView.contentDescription = context.getString(R.string.roulax_close)
        // With the large layout the margin is 10.5 dp and the width 2.9% of the parent, so a 1080
        // px wide banner gets an icon about 31 px square. With the small layout it is 3 dp and
        // 2.3%, about 25 px.
        val margin: Int
        val percentWidth: Float
        if (getTemplateLayoutId(mTemplate) == R.layout.roulax_banner_large) {
            margin = DimensionUtil.dpToPx(context, 10.5f)
            percentWidth = 0.029f
        } else {
            margin = DimensionUtil.dpToPx(context, 3f)
            percentWidth = 0.023f
        }
        val rootLayout = mRootView as ConstraintLayout
        rootLayout.addView(imageView)
        val set = ConstraintSet()
        // The clone comes after addView so the set includes the new view. The icon's width comes
        // from the percent and its height from the 1:1 ratio.
        set.clone(rootLayout)
        set.constrainWidth(imageView.id, ConstraintSet.MATCH_CONSTRAINT)
        set.constrainHeight(imageView.id, ConstraintSet.MATCH_CONSTRAINT)
        set.constrainPercentWidth(imageView.id, percentWidth)
        set.setDimensionRatio(imageView.id, "1: 1")
        // Codes map to corners: 1 top-start, 2 top-end, 3 bottom-end, 4 bottom-start. Any other
        // value connects the icon to no edge.
        when (mSetting.closeButtonPos) {
            1 -> {
                set.connect(imageView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin)
                set.connect(imageView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, margin)
            }
            2 -> {
                set.connect(imageView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, margin)
                set.connect(imageView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, margin)
            }
            3 -> {
                set.connect(imageView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, margin)
                set.connect(imageView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, margin)
            }
            4 -> {
                set.connect(imageView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin)
                set.connect(imageView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, margin)
            }
        }
        set.applyTo(rootLayout)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        refreshEngine.destroy()
    }

    /**
     * On each change to visible, the first one schedules the close button after
     * closeButtonDelayTime seconds (for example, 3 becomes 3000 ms). If content has already
     * rendered, the shown callback is posted once, and a new offer loads whenever the engine's
     * shouldLoad() allows.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) {
            if (!hasAttachedToWindow) {
                TimerUtil.schedule({
                    showCloseBtn()
                }, mSetting.closeButtonDelayTime * 1000L)
            }
            hasAttachedToWindow = true
            if (hasRendered && !hasCallbackShown) {
                hasCallbackShown = true
                post { callBackShown() }
            }
            if (refreshEngine.shouldLoad()) {
                refreshEngine.loadOffer(mOfferBanner)
            }
        }
    }

    /**
     * Must be called on the main thread and only once. onRender is reported before either check,
     * so a rejected call still emits onRender followed by onError.
     */
    override fun render() {
        mRXBannerListener.onRender(mOfferBanner)
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mRXBannerListener.onError(
                mOfferBanner, mAdInfo, RXError(RXError.ERROR_CODE_AD_RENDER, "Please call render in main thread")
            )
            return
        }
        if (hasRendered) {
            mRXBannerListener.onError(
                mOfferBanner, mAdInfo, RXError(RXError.ERROR_CODE_AD_RENDER, "Has already rendered")
            )
        } else {
            initView()
        }
    }

    override fun setRXBannerListener(pRXBannerEventListener: RXBannerEventListener) {
        mRXBannerListener.setListener(pRXBannerEventListener)
    }

    override fun setRXGameListener(listener: RXGameListener) {
        mRXBannerListener.setGameListener(listener)
    }
}
