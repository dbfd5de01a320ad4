/*
 * Tests the splash ad under Robolectric. load asks RXSDK for a splash ad with a timeout and
 * records the load listener, and helpers wait for the single outcome and return the ad or the
 * error code. Shown tests put the ad's view into a fresh activity and record its event listener
 * apart from the load, then click, skip or shake it. They check the events, the started click
 * intent and the tracking requests StubServer received. Some tests replace the /ad/v1 settings
 * before initSdk to change the unit's template, close button and shake options.
 */
package com.alrebex.splash

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alrebex.Events
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.SdkCore
import com.alrebex.SdkTestBase
import com.alrebex.cache.database.dao.SplashDao
import com.alrebex.cache.database.entity.Setting
import com.alrebex.net.HttpClient
import com.alrebex.open.R
import com.alrebex.out.RXSdkAd
import com.alrebex.out.splash.RXSplashAd
import com.alrebex.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import java.net.ServerSocket
import java.time.Duration

class SplashTest : SdkTestBase() {

    /**
     * Set before every test so splash views see their window as shown; cleared after each test so
     * other test classes keep the default.
     */
    @Before
    fun markWindowsVisible() {
        System.setProperty(WINDOWS_VISIBLE, "true")
    }

    @After
    fun clearWindowsVisible() {
        System.clearProperty(WINDOWS_VISIBLE)
    }

    /**
     * Only starts the load, passing timeout through unchanged (10 by default); callers wait for
     * the outcome themselves.
     */
    private fun load(unitId: String, timeout: Int = 10): Events {
        val e = Events()
        RXSDK.createRXSdkAd().loadSplash(unitId, timeout, e.of<RXSdkAd.RXSplashAdListener>())
        return e
    }

    /**
     * Expects exactly one callback, success, and returns the ad from its second argument.
     */
    private fun loaded(unitId: String = "splash_unit"): RXSplashAd {
        val e = load(unitId)
        await { e.calls.isNotEmpty() }
        assertEquals(listOf("success"), e.names())
        return e.args("success")[1] as RXSplashAd
    }

    /**
     * Expects exactly one callback, failure, and returns its RXError code.
     */
    private fun failure(unitId: String): String {
        val e = load(unitId)
        await { e.calls.isNotEmpty() }
        assertEquals(listOf("failure"), e.names())
        return (e.args("failure")[1] as RXError).code
    }

    /** [ad]'s view put into [activity]; its first event in [shown] is the show. */
    private fun shownIn(activity: Activity, ad: RXSplashAd, shown: Events): View {
        // Set before getSplashView and setContentView, so the listener is in place when the view
        // is attached.
        ad.eventListener = shown.of()
        val view = ad.getSplashView(activity)!!
        activity.setContentView(view)
        await { shown.calls.isNotEmpty() }
        assertEquals(listOf("onShowSuccess"), shown.names())
        return view
    }

    @Test
    fun splashLoadsShowsClicksAndSkips() {
        initSdk()
        val ad = loaded()
        // The ad is ready after load, and no longer ready once its view is shown and the
        // impression has been sent.
        assertTrue(ad.isReady())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shown = Events()
        val view = shownIn(activity, ad, shown)
        await { StubServer.requests("/track/impression/splash_offer_1").isNotEmpty() }
        assertFalse(ad.isReady())
        val image = view.findViewById<ImageView>(R.id.roulax_splash_content)
        await { image.drawable != null }

        // A click opens the click URL, with the unit as a query parameter, in a new activity and
        // sends a notice track.
        view.performClick()
        assertEquals("onClick", shown.names().last())
        val url = "${StubServer.baseUrl()}/track/click/splash_offer_1?unit=splash_unit"
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        await { StubServer.requests("/track/notice/splash_offer_1").isNotEmpty() }

        // Skip dismisses the ad and detaches the view from its parent.
        view.findViewById<View>(R.id.roulax_splash_skip).performClick()
        assertEquals(listOf("onShowSuccess", "onClick", "onDismiss"), shown.names())
        assertNull(view.parent)
    }

    @Test
    fun failuresCarryTheErrorThatFits() {
        initSdk()
        // empty_unit gets no offer, which is not bid. A non-zero server code is a serve error, and
        // an offer with only an id and a click URL is rejected as an offer error.
        assertEquals(RXError.ERROR_CODE_NOT_BID, failure("empty_unit"))
        StubServer.setData("/sdk/v1", "splash_unit", """{"code":1,"msg":"down","data":[]}""")
        assertEquals(RXError.ERROR_CODE_SERVE_ERROR, failure("splash_unit"))
        StubServer.setData(
            "/sdk/v1", "splash_unit",
            """{"code":0,"msg":"ok","data":[{"id":"o","click_url":"{server}/track/click/o"}]}"""
        )
        assertEquals(RXError.ERROR_CODE_AD_ERROR_OFFER, failure("splash_unit"))
    }

    @Test
    fun cachedOfferServesUntilShown() {
        initSdk()
        loaded()
        // The second load is served from the cached offer, so there is still one /sdk/v1 request.
        val ad = loaded()
        assertEquals(1, StubServer.requests("/sdk/v1").size)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shown = Events()
        ad.eventListener = shown.of()
        activity.setContentView(ad.getSplashView(activity))
        await { shown.calls.isNotEmpty() }
        // A shown ad gives no second view.
        assertNull(ad.getSplashView(activity))
        val dao = SplashDao(SdkCore.getInstance().getDatabase())
        // The shown offer leaves the cache in the background; only after the DAO returns no show
        // offer does the next load request again, making 2.
        await { dao.getShowOfferByUnitId(Setting(), "splash_unit") == null }
        loaded()
        assertEquals(2, StubServer.requests("/sdk/v1").size)
    }

    @Test
    fun shakeCountsAsAClick() {
        // Settings for splash_unit with shake enabled, the hint Shake and template 10023.
        StubServer.setData(
            "/ad/v1", "demo_app", """{"code":0,"msg":"ok","data":{"settings":[{"unit_id":"splash_unit",
            "close_button_delay_time":5,"close_button_pos":2,"ad_cache_time":86400,"shack_enable":1,
            "shack_hint":"Shake"}],"templates":[{"unit_id":"splash_unit","template_id":10023}]}}"""
        )
        initSdk()
        val ad = loaded()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
        val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
        sensors.addSensor(accelerometer)
        val shown = Events()
        ad.eventListener = shown.of()
        val view = ad.getSplashView(activity)!!
        activity.setContentView(view)
        await { shown.calls.isNotEmpty() }
        assertEquals("Shake", view.findViewById<TextView>(R.id.roulax_splash_shack_content).text)
        // Two accelerometer readings on x, 0 and then 30, each sent after 150 ms of both real time
        // and main-looper time; the change between them must count as a click.
        for (x in listOf(0f, 30f)) {
            Thread.sleep(150)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, 0f, 0f)).build())
        }
        assertEquals(listOf("onShowSuccess", "onClick"), shown.names())
        val url = "${StubServer.baseUrl()}/track/click/splash_offer_1?unit=splash_unit"
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        // After the shake click, the view itself is no longer registered as a sensor listener.
        assertFalse(sensors.hasListener(view as SensorEventListener))
    }

    @Test
    fun closeButtonPositionOutsideOneToFourHidesOnlyTheSkipButton() {
        // close_button_pos 0 lies outside 1 to 4.
        StubServer.setData(
            "/ad/v1", "demo_app", """{"code":0,"msg":"ok","data":{"settings":[{"unit_id":"splash_unit",
            "close_button_delay_time":5,"close_button_pos":0,"ad_cache_time":86400}],
            "templates":[{"unit_id":"splash_unit","template_id":10023}]}}"""
        )
        initSdk()
        val ad = loaded()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shown = Events()
        val view = shownIn(activity, ad, shown)
        // Only the skip button is hidden, and the ad is still shown.
        assertEquals(View.GONE, view.findViewById<View>(R.id.roulax_splash_skip).visibility)
    }

    @Test
    fun lateOfferTimesOutAndReportsNothingMore() {
        initSdk()
        // A socket on a free port that accepts the request but never answers; the SDK's server is
        // pointed at it.
        val silent = ServerSocket(0)
        System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:${silent.localPort}")
        val e = load("splash_unit", timeout = 2)
        val request = silent.accept()
        // Two seconds of main-looper time let the 2 s timeout fire while the request hangs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        await { e.calls.isNotEmpty() }
        // Closing the connection and then letting 500 ms and the pending looper tasks run would
        // surface any late callback; only timeout may be recorded.
        request.close()
        silent.close()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("timeout"), e.names())
    }
}

// without it Robolectric leaves activity windows GONE, and views never see themselves shown
private const val WINDOWS_VISIBLE = "robolectric.areWindowsMarkedVisible"
