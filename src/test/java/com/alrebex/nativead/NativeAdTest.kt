/*
 * Runs the native ad flow end to end against StubServer under Robolectric. loadNative fetches
 * offers from /sdk/v1, each RXNativeAd renders a View through its listener, and attaching that
 * view to a visible window leads to onAdShow and an impression request. Every test calls initSdk
 * before loading, passes a fresh Events recorder as the listener and compares the ordered callback
 * names. Clicks are checked through the Intent the shadow activity records, closing through the
 * popup the more button opens, and reuse of loaded offers through the number of /sdk/v1 requests
 * the stub logged.
 */
package com.alrebex.nativead

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.alrebex.Events
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.SdkTestBase
import com.alrebex.open.R
import com.alrebex.out.nativead.RXNativeAd
import com.alrebex.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

class NativeAdTest : SdkTestBase() {

    @Before
    fun markWindowsVisible() {
        // Robolectric reads this property when it creates windows, so it is set before each test
        // builds its activity; the onAdShow checks need an attached view to count as shown.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true")
    }

    /**
     * Lazy, so the activity is built on first use inside a test, after the property above is set;
     * JUnit makes a new test instance, and so a new activity, for each test.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * Blocks until the first callback arrives, whether success or failure, and returns the
     * recorder so the caller can read either one.
     */
    private fun load(count: Int, unitId: String = "native_unit"): Events {
        val e = Events()
        RXSDK.createRXSdkAd().loadNative(activity, unitId, count, e.of())
        await { e.calls.isNotEmpty() }
        return e
    }

    @Suppress("UNCHECKED_CAST")
    private fun ads(e: Events) = e.args("success")[1] as List<RXNativeAd>

    @Test
    fun loadsTwoAdsAndOneRendersShowsClicksAndCloses() {
        initSdk()
        val ads = ads(load(2))
        assertEquals(2, ads.size)
        // The count asked of loadNative is passed to the server unchanged as the count parameter.
        assertEquals("2", StubServer.requests("/sdk/v1")[0].param("count"))

        val e = Events()
        ads[0].setRXNativeListener(e.of())
        ads[0].render()
        val view = e.args("onRenderSuccess")[0] as View
        assertEquals("Demo Game", view.findViewById<TextView>(R.id.roulax_tv_native_name).text.toString())

        // Draining the main looper shows that rendering alone reports nothing more: onAdShow needs
        // the view to be attached.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onRenderSuccess"), e.names())
        // A 300 px high view at the top of the visible content should trigger onAdShow and then
        // the impression request to the offer's tracking URL.
        activity.findViewById<ViewGroup>(android.R.id.content).addView(view, ViewGroup.LayoutParams(-1, 300))
        await { "onAdShow" in e.names() }
        await { StubServer.requests("/track/impression/native_offer_1").isNotEmpty() }

        // A click on the root view reports onAdClick and opens the click tracking URL, with the
        // unit id added as a query parameter, through an ACTION_VIEW intent.
        view.performClick()
        assertEquals("onAdClick", e.names().last())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(StubServer.baseUrl() + "/track/click/native_offer_1?unit=native_unit", intent.dataString)

        // The more button opens a popup. Its close button detaches the ad view, dismisses the
        // popup and reports onAdClose as the last callback.
        view.findViewById<View>(R.id.roulax_btn_native_more).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        popup.contentView.findViewById<View>(R.id.roulax_btn_native_more_close).performClick()
        assertNull(view.parent)
        assertFalse(popup.isShowing)
        assertEquals(listOf("onRenderSuccess", "onAdShow", "onAdClick", "onAdClose"), e.names())
    }

    @Test
    fun adOffScreenWhenItsWindowShowsIsReportedWhenItComesOnScreen() {
        initSdk()
        val ad = ads(load(1))[0]
        val e = Events()
        ad.setRXNativeListener(e.of())
        ad.render()
        val view = e.args("onRenderSuccess")[0] as View
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // A 5000 px top margin places the view below the visible part of the content, so attaching
        // it and draining the looper must not report a show.
        content.addView(view, FrameLayout.LayoutParams(-1, 300).apply { topMargin = 5000 })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onRenderSuccess"), e.names())
        content.removeView(view)
        // Re-adding the same view at the top brings it on screen, and onAdShow then arrives
        // without another render.
        content.addView(view, ViewGroup.LayoutParams(-1, 300))
        await { "onAdShow" in e.names() }
    }

    @Test
    fun rendersOnceAndOnlyOnTheMainThread() {
        initSdk()
        val ad = ads(load(1))[0]
        val e = Events()
        ad.setRXNativeListener(e.of())
        // join only waits for the thread; the failure callback may still be delivered later, so
        // the test then polls for it.
        thread { ad.render() }.join()
        await { e.calls.isNotEmpty() }
        // A render off the main thread fails with code 9015.
        assertEquals("9015", (e.args("onRenderFail")[1] as RXError).code)
        ad.render()
        ad.render()
        // The first render on the main thread succeeds and the next one fails, so a second render
        // of the same ad is rejected.
        assertEquals(listOf("onRenderFail", "onRenderSuccess", "onRenderFail"), e.names())
    }

    @Test
    fun reusesCachedOffersAndReportsNoBidAndBadOffers() {
        initSdk()
        load(2)
        // After load(2), a load of one ad is answered with no second /sdk/v1 request.
        assertEquals(1, ads(load(1)).size)
        assertEquals(1, StubServer.requests("/sdk/v1").size)

        StubServer.setData("/sdk/v1", "native_unit", """{"code":0,"msg":"ok","data":[]}""")
        // With no cached offer left, load(3) asks the server again. An empty data array yields one
        // failure carrying NOT_BID.
        assertEquals(listOf(RXError.NOT_BID.code), (load(3).args("failure")[1] as List<*>).map { (it as RXError).code })
        assertEquals(2, StubServer.requests("/sdk/v1").size)

        // An offer carrying only an id and a click_url is rejected with code 9011.
        StubServer.setData("/sdk/v1", "native_bad", """{"code":0,"msg":"ok","data":[{"id":"x","click_url":"{server}/c"}]}""")
        assertEquals(listOf("9011"), (load(1, "native_bad").args("failure")[1] as List<*>).map { (it as RXError).code })
    }
}
