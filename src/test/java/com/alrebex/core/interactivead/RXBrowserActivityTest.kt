/*
 * Exercises RXBrowserActivity, the web page opened for an interactive offer. A flow-icon offer
 * fetched through AdRequest is clicked with ClickHandler, and the activity that click starts is
 * built and driven. The tests then call the page's JavaScript interface and the WebView clients
 * directly. They check what reaches the WebBrowserListener, when the activity finishes, and how
 * InteractiveAdRegistry keeps the listener until destroy.
 */
package com.alrebex.core.interactivead

import android.content.Intent
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.alrebex.Events
import com.alrebex.SdkCore
import com.alrebex.SdkTestBase
import com.alrebex.cache.database.entity.OfferFlowIcon
import com.alrebex.click.ClickHandler
import com.alrebex.core.interactivead.activity.RXBrowserActivity
import com.alrebex.core.interactivead.javascript.RInterActiveJavaScriptInterface
import com.alrebex.core.interactivead.listener.WebBrowserListener
import com.alrebex.net.AdRequest
import com.alrebex.open.R
import com.alrebex.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

class RXBrowserActivityTest : SdkTestBase() {

    /**
     * A getter, because the base URL is only known once StubServer is running.
     */
    private val pageUrl get() = "${StubServer.baseUrl()}/creative/interactive.html"

    /** Clicks the stand-in's flow-icon offer (open_type 3) and opens the activity it starts. */
    private fun open(listener: WebBrowserListener?): ActivityController<RXBrowserActivity> {
        // Fetched synchronously on the test thread. The offer takes the request id together with
        // the first returned offer.
        val result = AdRequest.requestOffers("flowicon_unit")
        val offer = OfferFlowIcon().apply {
            unitId = "flowicon_unit"; requestId = result.requestId; fromJson(result.offers.getJSONObject(0))
        }
        ClickHandler.click(SdkCore.getInstance().getContext(), offer, listener)
        // Clicking with the application context records the start on the application's shadow, not
        // on an activity.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(RXBrowserActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(RXBrowserActivity::class.java, intent).setup()
    }

    private fun webView(c: ActivityController<RXBrowserActivity>): WebView =
        c.get().findViewById(R.id.roulax_webview)

    private fun bridge(web: WebView) =
        shadowOf(web).getJavascriptInterface("_radsdk_inner_bridge_kit") as RInterActiveJavaScriptInterface

    @Test
    fun inAppOfferOpensItsPageAndThePageReachesTheListener() {
        val e = Events()
        val c = open(e.of())
        val web = webView(c)
        assertEquals(pageUrl, shadowOf(web).lastLoadedUrl)
        val bridge = bridge(web)
        bridge.onH5Init()
        bridge.onInteractiveShowSuccess()
        assertEquals("flowicon_unit", bridge.getBaseInof("unit_id"))
        bridge.onClickInteractive()
        bridge.onRewarded()
        bridge.onH5GameClose("demo_game", 0)
        assertTrue(c.get().isFinishing)
        val uniqueId = c.get().intent.getStringExtra(RXBrowserActivity.UNIQUELY_ID_KEY)
        assertTrue(uniqueId in InteractiveAdRegistry.listenerMap)
        c.pause().stop().destroy()
        assertEquals(listOf("onInteractiveShowSuccess", "onClickInteractive", "onRewarded", "onAdClosed"), e.names())
        assertFalse(uniqueId in InteractiveAdRegistry.listenerMap)
        await { StubServer.requests("/track/notice/flowicon_offer_1").isNotEmpty() }
    }

    @Test
    fun gameCloseType1GoesBackOtherTypesClose() {
        val c = open(null)
        val web = webView(c)
        shadowOf(web).pushEntryToHistory(pageUrl)
        shadowOf(web).pushEntryToHistory("${StubServer.baseUrl()}/creative/endcard.html")
        bridge(web).onH5GameClose("demo_game", 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(pageUrl, web.url)
        assertFalse(c.get().isFinishing)
        bridge(web).onH5GameClose("demo_game", 2)
        assertTrue(c.get().isFinishing)
        c.pause().stop().destroy()
    }

    @Test
    fun pageLoadIsReportedOnceAndFailuresReachTheListener() {
        val e = Events()
        val c = open(e.of())
        val web = webView(c)
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, pageUrl, null)
        client.onPageFinished(web, pageUrl)
        client.onPageFinished(web, pageUrl)
        client.onReceivedHttpError(web, Events().of<WebResourceRequest>(),
            WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertEquals(listOf("onWebViewStart", "onWebViewLoadedSuccess", "onWebViewLoadedFailure"), e.names())
        assertEquals(listOf("", 404, "Not Found"), e.args("onWebViewLoadedFailure"))
        c.pause().stop().destroy()
    }

    @Test
    fun startedWithoutAUrlItClosesAndIsDestroyed() {
        val c = Robolectric.buildActivity(RXBrowserActivity::class.java, Intent()).create()
        assertTrue(c.get().isFinishing)
        c.destroy()
    }

    @Test
    fun pageNotLoadedIn30sIsClosed() {
        val loaded = open(null)
        shadowOf(webView(loaded)).webChromeClient.onProgressChanged(webView(loaded), 100)
        val stuck = open(null)
        shadowOf(webView(stuck)).webChromeClient.onProgressChanged(webView(stuck), 50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(loaded.get().isFinishing)
        assertTrue(stuck.get().isFinishing)
    }
}
