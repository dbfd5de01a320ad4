/*
 * Contract for the SDK's web view wrapper, which loads HTML or a URL into the Android WebView
 * returned by getWebView and passes page, progress and click events to listeners set on it.
 * JavaScript bridges registered on it are looked up again by bridge name, and release ends its
 * use, as WebViewManager.recycleWebView does.
 */
package com.alrebex.adlibrary.web.webview

import android.webkit.WebView
import com.alrebex.adlibrary.web.javascript.JavaScriptBridge
import com.alrebex.adlibrary.web.listener.LocalWebViewClientListener
import com.alrebex.adlibrary.web.listener.RWebViewClickListener
import com.alrebex.adlibrary.web.listener.WebChromeClientListener

interface RWebView {

    fun loadHtml(html: String)

    fun loadUrl(url: String)

    fun show()

    fun getUserAgent(): String

    fun addClientListener(pListener: LocalWebViewClientListener)

    fun addJavaScriptInterface(pRJavaScriptInterface: JavaScriptBridge)

    fun addJavaScriptInterfaces(pRJavaScriptInterfaces: MutableList<JavaScriptBridge>)

    fun getJavaScriptInterface(pBridgeName: String): JavaScriptBridge?

    fun addChromeListener(pListener: WebChromeClientListener)

    fun release()

    fun setRWebViewClickListener(pRWebViewClickListener: RWebViewClickListener)

    fun showProgress()

    fun hideProgress()

    fun getProgressVisibility(): Int

    fun setProgress(progress: Int)

    fun setWebViewClickable(clickable: Boolean)

    fun getWebView(): WebView
}
