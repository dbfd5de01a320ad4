/*
 * Robolectric tests of the SDK's web views. They cover an H5 end card shown in the reward video
 * activity, WebViewManager's settings and HTML loading, and the create, show and recycle cycle.
 * Robolectric never finishes a page load by itself, so the tests call onPageFinished directly. A
 * tap counts as a click only after that call, and the close button appears only once the looper
 * passes its delay.
 */
package com.alrebex.adlibrary.web

import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import com.alrebex.Events
import com.alrebex.RXSDK
import com.alrebex.SdkTestBase
import com.alrebex.adlibrary.web.webview.RBaseWebView
import com.alrebex.open.R
import com.alrebex.out.RXSdkAd
import com.alrebex.out.reward.RXRewardVideoAd
import com.alrebex.out.reward.RXRewardVideoEventListener
import com.alrebex.playercommon.ui.InteractiveView
import com.alrebex.playercommon.ui.RoulaxVideoView
import com.alrebex.reward.RXRewardVideoActivity
import com.alrebex.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class WebViewTest : SdkTestBase() {

    /**
     * Depth-first search, the root included, for the first view of the given class.
     */
    private fun <T : View> find(v: View, cls: Class<T>): T? = when {
        cls.isInstance(v) -> cls.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), cls) }
        else -> null
    }

    /**
     * Looks only at direct ImageView children, and gives null when there are none or more than
     * one.
     */
    private fun closeButton(v: ViewGroup) =
        (0 until v.childCount).map { v.getChildAt(it) }.filterIsInstance<ImageView>().singleOrNull()

    /**
     * Sends an ACTION_UP straight to the interceptor; the tests read its return value as whether
     * the tap was taken.
     */
    private fun tap(view: RBaseWebView) =
        view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))

    @Test
    fun h5EndCardShowsInInteractiveViewAndItsClickReachesTheAd() {
        initSdk()
        val loaded = Events()
        RXSDK.createRXSdkAd().loadRewardVideo("reward_unit", loaded.of<RXSdkAd.RXRewardVideoAdListener>())
        await { loaded.calls.isNotEmpty() }
        val e = Events()
        val ad = loaded.args("success")[1] as RXRewardVideoAd
        ad.setRewardVideoEventListener(e.of())
        ad.show()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The reward activity is built from the intent that show() started.
        val activity = Robolectric.buildActivity(RXRewardVideoActivity::class.java, app.nextStartedActivity).setup().get()
        // Calling the player's progress listener with these values makes the activity bring up its
        // end card.
        activity.findViewById<RoulaxVideoView>(R.id.roulax_video_player).progressUpdateListener!!.invoke(100, 0)

        val endCard = find(activity.window.decorView, InteractiveView::class.java)!!
        val view = find(endCard, RBaseWebView::class.java)!!
        val web = view.getWebView()
        assertEquals("${StubServer.baseUrl()}/creative/endcard.html", shadowOf(web).lastLoadedUrl)
        // Before the page finishes, a tap is not taken and no click is reported.
        assertFalse(tap(view))
        assertFalse("onAdClick" in e.names())

        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertTrue(tap(view))
        assertTrue("onAdClick" in e.names())
        val click = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, click.action)
        // The click opens the stub's tracking URL for this offer and unit.
        assertEquals("${StubServer.baseUrl()}/track/click/reward_offer_1?unit=reward_unit", click.dataString)

        assertNull(closeButton(endCard))
        // Five seconds of looper time pass the close button delay; before that, the end card has
        // no close button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        closeButton(endCard)!!.performClick()
        assertTrue("onAdClose" in e.names())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewRefusesMixedContentAndLoadsMarkupWhole() {
        val view = WebViewManager.createWebView("${StubServer.baseUrl()}/creative/endcard.html")
        val web = view.getWebView()
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        view.loadHtml("<p>50% off #1</p>")
        // loadHtml sends the markup Base64-encoded, so characters such as % and # come back
        // exactly.
        assertEquals("<p>50% off #1</p>", String(Base64.decode(shadowOf(web).lastLoadData.data, 0)))
    }

    @Test
    fun createdWebViewLoadsWhenShownAndRecycleReleasesIt() {
        val url = "${StubServer.baseUrl()}/creative/endcard.html"
        val view = WebViewManager.createWebView(url)
        val web = view.getWebView()
        FrameLayout(RuntimeEnvironment.getApplication()).addView(view)
        // Creating the view does not load anything; the URL loads only on show().
        assertNull(shadowOf(web).lastLoadedUrl)
        view.show()
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)

        val e = Events()
        view.addClientListener(e.of())
        // Recycling detaches the view and loads about:blank. A listener added before recycling
        // gets no page-finished call afterwards.
        WebViewManager.recycleWebView(view)
        assertNull(view.parent)
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertTrue(e.calls.isEmpty())
        // clearHistory runs on a later turn of the main looper, so it is checked only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(web).wasClearHistoryCalled())
    }
}
