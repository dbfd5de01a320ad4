/*
 * Page-loading callbacks of a web view: start, finish, request errors and HTTP errors must be
 * implemented, while page-commit and resource-load events have empty default bodies and are
 * overridden only when needed.
 */
package com.alrebex.adlibrary.web.listener

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

interface LocalWebViewClientListener {

    fun onPageStarted(view: WebView?, url: String?, bitmap: Bitmap?)

    fun onPageFinished(view: WebView?, url: String?)

    fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError?)

    fun onReceivedHttpError(view: WebView?, request: WebResourceRequest, errorResponse: WebResourceResponse?)

    fun onPageCommitVisible(view: WebView?, url: String?) {
    }

    fun onLoadResource(view: WebView?, url: String?) {
    }
}
