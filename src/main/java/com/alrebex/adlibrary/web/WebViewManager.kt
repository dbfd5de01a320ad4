/*
 * Creates web views on the SDK's Application context with the URL already requested, and ends
 * their use through the view's own release.
 */
package com.alrebex.adlibrary.web

import com.alrebex.SdkCore
import com.alrebex.adlibrary.web.webview.RBaseWebView
import com.alrebex.adlibrary.web.webview.common.RCommonWebView

object WebViewManager {

    /** A web view that loads [url] once shown. */
    fun createWebView(url: String): RBaseWebView {
        return RCommonWebView(SdkCore.getInstance().getContext()).apply {
            loadUrl(url)
        }
    }

    fun recycleWebView(view: RBaseWebView) {
        view.release()
    }
}
