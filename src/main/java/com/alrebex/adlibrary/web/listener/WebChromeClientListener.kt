/*
 * Callbacks for a web view's console messages and changes in its loading progress.
 */
package com.alrebex.adlibrary.web.listener

import android.webkit.ConsoleMessage
import android.webkit.WebView

interface WebChromeClientListener {

    fun onConsoleMessage(consoleMessage: ConsoleMessage?)

    fun onProgressChanged(view: WebView?, progress: Int)
}
