/*
 * Wraps an Android WebView inside a RelativeLayout with a loading overlay and fans WebView and
 * Chrome client callbacks out to registered listener lists. Construction inflates the layout, then
 * configures the back key, settings and clients, and finally calls the subclass hooks, so
 * subclasses supply request interception, loading, showing and one local client listener. While
 * pages load, it reads ad source and game id from the URL query and reports a one-time load
 * duration through EventTracker. release() clears most listener state, detaches the view, blanks
 * the page and then destroys the WebView.
 */
package com.alrebex.adlibrary.web.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.alrebex.Const
import com.alrebex.adlibrary.web.javascript.JavaScriptBridge
import com.alrebex.adlibrary.web.listener.LocalWebViewClientListener
import com.alrebex.adlibrary.web.listener.RWebViewClickListener
import com.alrebex.adlibrary.web.listener.WebChromeClientListener
import com.alrebex.open.R
import com.alrebex.rcommonlib.tools.TimerUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alrebex.track.EventTracker
import java.net.URL

abstract class RBaseWebView : RelativeLayout, RWebView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * These lists and the fields below are initialised in declaration order before the init block
     * runs, so they must stay above it: setupWebClients adds to clientListeners during
     * construction. clientListeners only holds the subclass's own listener, while
     * extraClientListeners holds callers' listeners.
     */
    private val clientListeners = ArrayList<LocalWebViewClientListener>()
    private val extraClientListeners = ArrayList<LocalWebViewClientListener>()
    private val javaScriptInterfaces = ArrayList<JavaScriptBridge>()
    private val chromeListeners = ArrayList<WebChromeClientListener>()

    private var adSource: String? = null
    private var gameId: String? = null
    /**
     * -999 means no start time yet; onProgressChanged replaces it once and never resets it, so
     * only the first page load of an instance is timed.
     */
    private var loadStartTime: Long? = -999
    private var loadReported = false

    private var clickable: Boolean = true
    private var clickListener: RWebViewClickListener? = null

    /**
     * Runs while the base class is being constructed, so the abstract hooks called from here
     * execute before any subclass property initialisers have run. initViews must come first
     * because every later step reads the lateinit webView.
     */
    init {
        initViews()
        setupKeyListener()
        configureWebSettings()
        setupWebClients()
        initCustomSettings()
        initCustomViews()
    }

    private lateinit var view: View

    private lateinit var webView: WebView
    private lateinit var webSettings: WebSettings

    private lateinit var progressLayer: View
    private lateinit var progressText: TextView

    abstract fun interceptRequest(view: WebView, request: WebResourceRequest?): WebResourceResponse?

    abstract fun interceptRequest(view: WebView, url: String?): WebResourceResponse?

    private fun setupKeyListener() {
        // Back is consumed only when there is history and the previous entry is not about:blank;
        // otherwise false lets the host handle the key, for example closing the screen instead of
        // returning to a blank page.
        webView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                if (webView.canGoBack() && !isPreviousBlank()) {
                    webView.goBack() // goBack()表示返回webView的上一页面

                    return@setOnKeyListener true
                }
            }
            false
        }
    }

    private fun configureWebSettings() {
        // Mixed content is blocked from API 21 on. Wide viewport with overview mode lays the page
        // out at its declared viewport width and zooms out to fit the view.
        val wSet = webView.settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wSet.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        wSet.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        wSet.allowContentAccess = true
        wSet.setRenderPriority(WebSettings.RenderPriority.HIGH)
        // 启用数据库
        wSet.databaseEnabled = true
        // 启用DOM缓存
        wSet.domStorageEnabled = true
        wSet.savePassword = false
        wSet.saveFormData = false

        wSet.useWideViewPort = true
        wSet.loadWithOverviewMode = true

        webSettings = wSet
    }

    private fun initViews() {
        view = LayoutInflater.from(context).inflate(R.layout.roulax_webview, this)
        webView = view.findViewById(R.id.roulax_webview)

        progressLayer = view.findViewById(R.id.roulax_layer_webview_loading)
        progressText = view.findViewById(R.id.roulax_tv_webview_loading)
        val loadingImage = view.findViewById<ImageView>(R.id.roulax_iv_gif_webview_loading)
        Glide.with(loadingImage).asGif().load(R.drawable.rsdk_webview_loading)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(loadingImage)
    }

    /**
     * Only called after canGoBack() is true, so the history has at least two entries and index
     * currentIndex - 1 exists; the clamp to 0 just keeps the index non-negative.
     */
    private fun isPreviousBlank(): Boolean {
        val list = webView.copyBackForwardList()
        val p = list.currentIndex - 1
        val pos = if (p < 0) 0 else p
        val url = list.getItemAtIndex(pos).url
        return url.equals("about:blank")
    }


    private fun setupWebClients() {
        getWebView().webViewClient = object : WebViewClient() {

            override fun onLoadResource(view: WebView, url: String) {
                clientListeners.forEach { item ->
                    item.onLoadResource(view, url)
                }
                extraClientListeners.forEach { item ->
                    item.onLoadResource(view, url)
                }
            }

            // In every forwarded callback, the subclass's local listener is notified before the
            // listeners added through addClientListener.
            override fun onPageFinished(view: WebView, url: String) {
                clientListeners.forEach { item ->
                    item.onPageFinished(view, url)
                }
                extraClientListeners.forEach { item ->
                    item.onPageFinished(view, url)
                }
            }

            override fun onPageStarted(view: WebView, url: String, bitmap: Bitmap?) {
                try {
                    val query = URL(url).query
                    if (query.indexOf("game_id") >= 0) {
                        val params = query.split("&")
                        params.forEach {
                            if (it.indexOf("game_id") >= 0) {
                                setGameId(it.split(("="))[1])
                                setAdSource("1")
                            }
                        }
                    }
                    // Runs after the game_id block, so when both are present rxadsource wins:
                    // "?game_id=42&rxadsource=3&rxgameid=7" ends with adSource "3" and gameId "7".
                    // Matching is by substring, and a matching parameter without "=" throws on
                    // [1], which stops parsing of the remaining parameters.
                    if (query.indexOf("rxadsource") >= 0) {
                        val params = query.split("&")
                        params.forEach {
                            if (it.indexOf("rxadsource") >= 0) {
                                setAdSource(it.split(("="))[1])
                            }
                            if (it.indexOf("rxgameid") >= 0) {
                                setGameId(it.split(("="))[1])
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (Const.DebugFlags.debug)
                        e.printStackTrace()
                }
                clientListeners.forEach { item ->
                    item.onPageStarted(view, url, bitmap)
                }
                extraClientListeners.forEach { item ->
                    item.onPageStarted(view, url, bitmap)
                }
            }

            override fun onReceivedError(view: WebView, rq: WebResourceRequest, error: WebResourceError) {
                clientListeners.forEach { item ->
                    item.onReceivedError(view, rq, error)
                }
                extraClientListeners.forEach { item ->
                    item.onReceivedError(view, rq, error)
                }
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest,
                                             errorResponse: WebResourceResponse) {
                clientListeners.forEach { item ->
                    item.onReceivedHttpError(view, request, errorResponse)
                }
                extraClientListeners.forEach { item ->
                    item.onReceivedHttpError(view, request, errorResponse)
                }
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest)
                    : WebResourceResponse? {

                // Both overloads hand interception to the subclass; a null result lets the WebView
                // fetch the resource normally.
                return interceptRequest(view, request)
            }

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                return interceptRequest(view, url)
            }

            // Returning false makes the WebView itself load every navigation rather than passing
            // it to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }
        }

        getWebView().webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMsg: ConsoleMessage): Boolean {
                chromeListeners.forEach { item ->
                    item.onConsoleMessage(consoleMsg)
                }
                return super.onConsoleMessage(consoleMsg)
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                chromeListeners.forEach { item ->
                    item.onProgressChanged(view, newProgress)
                }
                super.onProgressChanged(view, newProgress)
                // The start is captured only if an early callback reports 10 or less; if the first
                // report is already above 10, no start time is set and nothing is ever tracked.
                // Example: 5% at t=1000 and then 92% at t=3500 reports load_time 2500, once.
                if (newProgress <= 10 && loadStartTime!! < 0) {
                    loadStartTime = System.currentTimeMillis()
                }
                if (newProgress >= 90 && !loadReported && loadStartTime!! > 0) {
                    loadReported = true
                    val loadCost = System.currentTimeMillis() - loadStartTime!!
                    EventTracker.getInstance().trackEvent("rx_h5_game_loadtime", mutableMapOf(
                            "ad_source" to adSource,
                            "game_id" to gameId,
                            "load_time" to loadCost
                    ))
                }
            }
        }
        // Registered during construction; a null from the subclass is skipped by
        // addLocalClientListener.
        addLocalClientListener(getLocalWebViewClientListener())
    }

    abstract fun getLocalWebViewClientListener(): LocalWebViewClientListener?

    abstract fun initCustomSettings()

    abstract fun initCustomViews()

    abstract override fun loadHtml(html: String)

    abstract override fun loadUrl(url: String)

    abstract override fun show()

    override fun getUserAgent(): String {
        return webView.settings.userAgentString
    }

    /**
     * Every finger-up calls the click listener, clickable or not. When not clickable, returning
     * true on ACTION_UP takes the gesture from the WebView, which then receives a cancel instead
     * of the up, so the page never sees the tap complete.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        val action = ev?.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {

        } else if (action == MotionEvent.ACTION_UP) {
            clickListener?.onClick()
            if (!clickable) {
                return true
            }
        }
        return false

    }

    private fun addLocalClientListener(listener: LocalWebViewClientListener?) {
        if (listener != null) {
            clientListeners.add(listener)
        }
    }

    override fun addClientListener(pListener: LocalWebViewClientListener) {
        extraClientListeners.add(pListener)
    }

    @SuppressLint("AddJavascriptInterface", "JavascriptInterface")
    override fun addJavaScriptInterface(pRJavaScriptInterface: JavaScriptBridge) {
        javaScriptInterfaces.add(pRJavaScriptInterface)
        webView.addJavascriptInterface(pRJavaScriptInterface, pRJavaScriptInterface.bridgeName)
    }

    @SuppressLint("AddJavascriptInterface")
    override fun addJavaScriptInterfaces(pRJavaScriptInterfaces: MutableList<JavaScriptBridge>) {
        javaScriptInterfaces.addAll(pRJavaScriptInterfaces)
        javaScriptInterfaces.forEach {
            webView.addJavascriptInterface(it, it.bridgeName)
        }
    }

    /**
     * Linear search returning the first bridge whose bridgeName matches, or null if none does.
     */
    override fun getJavaScriptInterface(pBridgeName: String): JavaScriptBridge? {
        for (item in javaScriptInterfaces) {
            if (item.bridgeName == pBridgeName) return item
        }
        return null
    }

    override fun addChromeListener(pListener: WebChromeClientListener) {
        chromeListeners.add(pListener)
    }

    /**
     * clientListeners is not cleared here, so the subclass's local listener stays attached. The
     * view must currently sit in a ViewGroup, because the cast throws otherwise. History, cache
     * and the WebView itself are torn down in the block handed to TimerUtil.post, after the
     * about:blank load has been issued.
     */
    override fun release() {
        extraClientListeners.clear()
        javaScriptInterfaces.clear()
        chromeListeners.clear()
        val parent = parent as ViewGroup
        parent.removeView(this)
        setProgress(0)
        webView.loadUrl("about:blank")
        TimerUtil.post {
            webView.clearHistory()
            webView.clearCache(false)
            webView.destroy()
        }
    }

    override fun setRWebViewClickListener(pRWebViewClickListener: RWebViewClickListener) {
        clickListener = pRWebViewClickListener
    }

    override fun showProgress() {
        progressLayer.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progressLayer.visibility = View.GONE
    }

    override fun getProgressVisibility(): Int {
        return progressLayer.visibility
    }

    /**
     * Only updates the overlay text, for example 45 becomes "45%"; showing or hiding the overlay
     * is done separately through showProgress and hideProgress.
     */
    override fun setProgress(progress: Int) {
        progressText.text = "${progress}%"
    }

    /**
     * Read only by onInterceptTouchEvent on ACTION_UP; it does not stop the click listener from
     * firing.
     */
    override fun setWebViewClickable(clickable: Boolean) {
        this.clickable = clickable
    }

    override fun getWebView(): WebView {
        return webView
    }

    /**
     * Both values come only from onPageStarted's query parsing and are sent with the load-time
     * event; they stay null if no page carried them.
     */
    private fun setAdSource(source: String?) {
        adSource = source
    }

    private fun setGameId(id: String?) {
        gameId = id
    }
}
