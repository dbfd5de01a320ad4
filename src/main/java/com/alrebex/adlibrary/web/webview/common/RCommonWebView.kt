/*
 * A web view wrapper that stores a URL and loads it only when show() is called, while HTML is
 * loaded at once as base64 data. It turns on JavaScript and adds no custom views, client listener
 * or request interception of its own.
 */
package com.alrebex.adlibrary.web.webview.common

import android.content.Context
import android.util.AttributeSet
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.alrebex.adlibrary.web.listener.LocalWebViewClientListener
import com.alrebex.adlibrary.web.webview.RBaseWebView

class RCommonWebView : RBaseWebView {

    constructor(context: Context) : super(
        context
    )

    constructor(context: Context, attrs: AttributeSet) : super(
        context, attrs
    )

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    private var url = ""

    /**
     * This only records the address, so nothing loads until show() runs, and a later call replaces
     * an earlier one.
     */
    override fun loadUrl(pUrl: String) {
        url = pUrl
    }

    override fun loadHtml(pHtml: String) {
        // The markup is base64-encoded so that characters such as '#' or '%' in the HTML are not
        // read as URL syntax by loadData.
        getWebView().loadData(Base64.encodeToString(pHtml.toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64")
    }

    override fun initCustomViews() {

    }

    override fun getLocalWebViewClientListener(): LocalWebViewClientListener? {
        return null
    }

    override fun initCustomSettings() {
        getWebView().apply {
            settings.javaScriptEnabled = true
        }
    }

    /**
     * Loads whatever loadUrl last stored.
     */
    override fun show() {
        getWebView().loadUrl(url)
    }

    override fun interceptRequest(view: WebView, url: String?): WebResourceResponse? {
        return null
    }

    /**
     * Both overloads return null, so this class supplies no replacement response for any request.
     */
    override fun interceptRequest(view: WebView, request: WebResourceRequest?): WebResourceResponse? {
        return null
    }
}
