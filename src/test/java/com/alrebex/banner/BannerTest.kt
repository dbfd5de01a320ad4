/*
 * Robolectric tests of banner ads loaded for an activity. They cover render, impression, click and
 * close, the render rules, error mapping, cache reuse and auto refresh. They also cover banners
 * whose offer is HTML markup (adm) shown in a WebView. Settings and offers are swapped per test
 * through StubServer.setData, and time is moved by idling the main looper. A refresh is recognised
 * by the adm WebView instance changing.
 */
package com.alrebex.banner

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import com.alrebex.Events
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.SdkTestBase
import com.alrebex.open.R
import com.alrebex.out.RXSdkAd
import com.alrebex.out.banner.RXBannerAd
import com.alrebex.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

class BannerTest : SdkTestBase() {

    @Before
    fun markWindowsVisible() {
        System.setProperty(WINDOWS_VISIBLE, "true")
    }

    @After
    fun clearWindowsVisible() {
        System.clearProperty(WINDOWS_VISIBLE)
    }

    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private fun load(unitId: String = "banner_unit"): Events {
        val e = Events()
        RXSDK.createRXSdkAd().loadBanner(activity, unitId, e.of<RXSdkAd.RXBannerAdListener>())
        // Waits only for the first callback; callers check which one it was.
        await { e.calls.isNotEmpty() }
        return e
    }

    private fun loaded(): RXBannerAd {
        val e = load()
        assertEquals(listOf("success"), e.names())
        return e.args("success")[1] as RXBannerAd
    }

    /** Renders the banner and puts its view into the activity. */
    private fun shown(ad: RXBannerAd, events: Events): View {
        ad.setRXBannerListener(events.of())
        ad.render()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onRenderSuccess"), events.names())
        val view = events.args("onRenderSuccess")[0] as View
        activity.setContentView(FrameLayout(activity).apply { addView(view, 600, 100) })
        // onAdShow arrives only after the banner is attached to the activity's visible window, so
        // the helper waits for it.
        await { events.names().contains("onAdShow") }
        return view
    }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun bannerRendersShowsClicksAndCloses() {
        initSdk()
        val events = Events()
        val view = shown(loaded(), events)
        await { StubServer.requests("/track/impression/banner_offer_1").isNotEmpty() }
        val image = view.findViewById<ImageView>(R.id.roulax_iv_single)
        assertEquals(View.VISIBLE, (image.parent as View).visibility)
        await { image.drawable != null }
        idleFor(6)
        // Six seconds later there is still one offer request, so under the default setting no
        // refresh is sent in that time.
        assertEquals(1, StubServer.requests("/sdk/v1").size)

        view.performClick()
        assertEquals("onAdClick", events.names().last())
        val url = "${StubServer.baseUrl()}/track/click/banner_offer_1?unit=banner_unit"
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        await { StubServer.requests("/track/notice/banner_offer_1").isNotEmpty() }

        // The close control is the banner's last child.
        val close = (view as ViewGroup).getChildAt(view.childCount - 1)
        close.performClick()
        // This is the full callback order for one banner.
        assertEquals(listOf("onRenderSuccess", "onAdShow", "onAdClick", "onAdClose"), events.names())
        assertNull(view.parent)
    }

    @Test
    fun renderOffTheMainThreadOrTwiceFailsWith9015() {
        initSdk()
        val ad = loaded()
        val events = Events()
        ad.setRXBannerListener(events.of())
        // join makes sure render has run on the other thread before the test waits for its
        // failure.
        Thread { ad.render() }.apply { start() }.join()
        await { events.calls.isNotEmpty() }
        assertEquals(listOf("onRenderFail"), events.names())
        assertEquals("9015", (events.args("onRenderFail")[1] as RXError).code)
        // On the main thread the first render succeeds and the second one on the same ad fails, so
        // each ad renders once.
        ad.render()
        ad.render()
        assertEquals(listOf("onRenderFail", "onRenderSuccess", "onRenderFail"), events.names())
    }

    @Test
    fun failuresCarryTheErrorThatFits() {
        initSdk()
        // empty_unit gives no bid, a server code of 1 gives SERVE_ERROR, and an offer holding only
        // an id gives AD_ERROR_OFFER.
        assertEquals(RXError.ERROR_CODE_NOT_BID, (load("empty_unit").args("failure")[1] as RXError).code)
        StubServer.setData("/sdk/v1", "banner_unit", """{"code":1,"msg":"down","data":[]}""")
        assertEquals(RXError.ERROR_CODE_SERVE_ERROR, (load().args("failure")[1] as RXError).code)
        StubServer.setData("/sdk/v1", "banner_unit", """{"code":0,"msg":"ok","data":[{"id":"o"}]}""")
        assertEquals(RXError.ERROR_CODE_AD_ERROR_OFFER, (load().args("failure")[1] as RXError).code)
    }

    /**
     * Replaces demo_app's init answer with one banner setting; the tests vary only the cache time
     * and auto refresh.
     */
    private fun bannerSetting(cacheTime: Int, autoRefresh: Int) = StubServer.setData(
        "/ad/v1", "demo_app", """{"code":0,"msg":"ok","data":{"settings":[{"unit_id":"banner_unit",
        "close_button_delay_time":3,"close_button_pos":2,"ad_cache_time":$cacheTime,"reshow_time":5,
        "auto_refresh":$autoRefresh}],"templates":[{"unit_id":"banner_unit","template_id":10019}]}}"""
    )

    @Test
    fun expiredCachedOfferIsRequestedAgain() {
        // With ad_cache_time 0 the stored offer is already expired, so the second load requests
        // again.
        bannerSetting(cacheTime = 0, autoRefresh = 0)
        initSdk()
        loaded()
        loaded()
        assertEquals(2, StubServer.requests("/sdk/v1").size)
    }

    @Test
    fun cachedOfferIsReusedAndRefreshFollowsTheSetting() {
        bannerSetting(cacheTime = 86400, autoRefresh = 1)
        initSdk()
        loaded()
        val events = Events()
        val view = shown(loaded(), events)
        // Both loads and the render were served by one offer request.
        assertEquals(1, StubServer.requests("/sdk/v1").size)

        // The stub replaces {server} with its own base URL, as the click assertion below shows.
        StubServer.setData(
            "/sdk/v1", "banner_unit", """{"code":0,"msg":"ok","data":[{"id":"banner_offer_2",
            "click_url":"{server}/track/click/2","impression_url":["{server}/track/impression/banner_offer_2"],
            "image_list":[{"url":"{server}/creative/endcard.png"}]}]}"""
        )
        // Idling five seconds, which matches reshow_time 5, brings the refresh that loads
        // banner_offer_2.
        idleFor(5)
        await { StubServer.requests("/track/impression/banner_offer_2").isNotEmpty() }
        assertEquals(2, StubServer.requests("/sdk/v1").size)
        view.performClick()
        // The same view now opens the second offer's click URL.
        assertEquals("${StubServer.baseUrl()}/track/click/2", shadowOf(activity).nextStartedActivity.dataString)
    }

    private fun admOffer(id: String, adm: String) = StubServer.setData(
        "/sdk/v1", "banner_unit", """{"code":0,"msg":"ok","data":[{"id":"$id","adm":"$adm",
        "impression_url":["{server}/track/impression/$id"]}]}"""
    )

    /**
     * A refresh replaces this first child of the adm layer with a new WebView.
     */
    private fun admWebView(view: View) =
        view.findViewById<ViewGroup>(R.id.roulax_layer_banner_adm).getChildAt(0) as WebView

    @Test
    fun admBannerShowsWhenItsPageFinishesAndOnlyItsOwnPageFailureFailsIt() {
        bannerSetting(cacheTime = 86400, autoRefresh = 1)
        admOffer("adm_1", "<p>50% off #1</p>")
        initSdk()
        val ad = loaded()
        val events = Events()
        ad.setRXBannerListener(events.of())
        ad.render()
        // The ad object is itself the banner view.
        val view = ad as View
        activity.setContentView(FrameLayout(activity).apply { addView(view, 600, 100) })
        shadowOf(Looper.getMainLooper()).idle()
        val web = admWebView(view)
        // endsWith is used because the loaded data holds more content before the markup.
        assertTrue(String(Base64.decode(shadowOf(web).lastLoadData.data, 0)).endsWith("<p>50% off #1</p>"))
        val client = shadowOf(web).webViewClient
        // a tracker of the markup fails; the page itself loads
        client.onReceivedHttpError(web, Events().of(), WebResourceResponse("image/png", null, 404, "Not Found", null, null))
        client.onPageFinished(web, null)
        await { StubServer.requests("/track/impression/adm_1").isNotEmpty() }
        // A failed subresource does not fail the render; the page finishing is what reports show.
        assertEquals(listOf("onRenderSuccess", "onAdShow"), events.names())
        // With checkActivities set, starting an unhandled intent would throw, so a true return
        // here means the client claimed the URL without crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, "nohandler://offer"))

        // the next offer's page fails, the one after it loads
        admOffer("adm_2", "<p>2</p>")
        idleFor(5)
        await { admWebView(view) !== web }
        val failed = admWebView(view)
        // Every method of this proxy returns true, so the error looks like it belongs to the
        // page's own main frame.
        val page = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> true }
        shadowOf(failed).webViewClient.onReceivedError(failed, page as WebResourceRequest, null)
        shadowOf(failed).webViewClient.onPageFinished(failed, null)
        admOffer("adm_3", "<p>3</p>")
        idleFor(5)
        await { admWebView(view) !== failed }
        shadowOf(admWebView(view)).webViewClient.onPageFinished(admWebView(view), null)
        shadowOf(Looper.getMainLooper()).idle()
        // The failed page reports onRenderFail. The refresh after it succeeds, but it brings no
        // second onAdShow.
        assertEquals(listOf("onRenderSuccess", "onAdShow", "onRenderFail", "onRenderSuccess"), events.names())
    }

}

// without it Robolectric leaves activity windows GONE, and views never see themselves shown
private const val WINDOWS_VISIBLE = "robolectric.areWindowsMarkedVisible"
