/*
 * Tests the offer-wall ad formats (native, native icon and flow icon). Each loads from /sdk/v3
 * only once a user id is set, and a click opens RXWallActivity with an OWConfig for the ad's unit.
 * forgetCachedUserId resets the wall singleton's in-memory user id so that a test runs with no
 * user, and OWWallTest calls it too. userReady has to run before a load: it starts the SDK and
 * sets demo_user, which the /sdk/v3 request then carries.
 */
package com.alrebex.ow

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.alrebex.Events
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.SdkTestBase
import com.alrebex.open.R
import com.alrebex.out.ow.flowicon.OWFlowConfig
import com.alrebex.out.ow.flowicon.RXOWFlowIconAd
import com.alrebex.out.ow.nativead.RXOWNativeAd
import com.alrebex.out.ow.nativeicon.RXOWNativeIcon
import com.alrebex.ow.api.RXWallApi
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.RXWallActivity
import com.alrebex.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A fresh install has no user id; the wall keeps the last one in memory for the whole process. */
fun forgetCachedUserId() {
    // Reflection reaches the private cachedUserId field of the RXWallImpl singleton. If that field
    // is renamed, getDeclaredField throws NoSuchFieldException.
    RXWallImpl::class.java.getDeclaredField("cachedUserId").apply { isAccessible = true }
        .set(RXWallImpl.getInstance(), "")
}

class OWAdsTest : SdkTestBase() {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun userReady() {
        initSdk()
        RXWallApi.setUserId("demo_user")
    }

    /**
     * Consumes the next started activity. It checks that the intent targets RXWallActivity, that
     * its OWConfig extra names the unit with the currency name "Coins", and that the first /sdk/v3
     * request carried both the unit and demo_user.
     */
    private fun assertWallOpenedFor(unitId: String) {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(RXWallActivity::class.java.name, intent.component?.className)
        val config = intent.getParcelableExtra(RXWallImpl.CONFIG_INTENT, OWConfig::class.java)!!
        assertEquals(unitId, config.unitId)
        assertEquals("Coins", config.setting?.vcName)
        val request = StubServer.requests("/sdk/v3").first()
        assertEquals(unitId, request.param("unit_id"))
        assertEquals("demo_user", request.param("user_id"))
    }

    /** The offer-wall native ad loaded on [activity] and rendered, its events in [events]. */
    private fun renderedOWNative(activity: Activity, events: Events): View {
        val e = Events()
        RXSDK.createRXSdkAd().loadOWNative(activity, "ow_native_unit", 5, e.of())
        await { e.calls.isNotEmpty() }
        // Five ads are asked for, but single() throws unless the stub returns exactly one.
        val ad = (e.args("success")[1] as List<*>).single() as RXOWNativeAd
        ad.setRXOWNativeListener(events.of())
        ad.render()
        return events.args("onRenderSuccess")[0] as View
    }

    @Test
    fun owNativeLoadsForTheUserAndOpensTheWallOnClick() {
        userReady()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = Events()
        val view = renderedOWNative(activity, events)
        // The view has to be in a window for performClick to behave as a user click.
        activity.setContentView(view)
        view.performClick()
        assertTrue("onAdClick" in events.names())
        assertWallOpenedFor("ow_native_unit")
    }

    @Test
    fun owNativeFirstAttachedHiddenReportsItsShowWhenShownLater() {
        // This class has no @Before that sets it, so the test sets the property itself before
        // building its activity.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true")
        userReady()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = Events()
        val view = renderedOWNative(activity, events)
        // Inside a GONE parent the ad view is attached but not shown, so after the looper drains
        // only onRenderSuccess may be recorded.
        val hidden = FrameLayout(activity).apply { visibility = View.GONE }
        hidden.addView(view)
        activity.setContentView(hidden)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onRenderSuccess"), events.names())
        hidden.removeView(view)
        // Once moved into a visible content view it reports onAdShow exactly once.
        activity.setContentView(view)
        await(5_000) { "onAdShow" in events.names() }
        assertEquals(listOf("onRenderSuccess", "onAdShow"), events.names())
    }

    @Test
    fun owNativeIconLoadsForTheUserAndOpensTheWallOnClick() {
        userReady()
        val e = Events()
        RXSDK.createRXSdkAd().loadOWNativeIcon("ow_native_icon_unit", e.of())
        await { e.calls.isNotEmpty() }
        val icon = e.args("success")[1] as RXOWNativeIcon
        assertEquals(StubServer.baseUrl() + "/creative/image.png", icon.getIconResource())
        val events = Events()
        icon.setRXOWNativeIconListener(events.of())
        // For the icon, click itself reports onAdShowSuccess and opens the wall. No separate click
        // callback is recorded.
        icon.click()
        assertEquals(listOf("onAdShowSuccess"), events.names())
        assertWallOpenedFor("ow_native_icon_unit")
    }

    @Test
    fun owFlowIconLoadsForTheUserAndOpensTheWallOnClick() {
        userReady()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val e = Events()
        RXSDK.createRXSdkAd().loadOWFlowIcon("ow_flowicon_unit", e.of())
        await { e.calls.isNotEmpty() }
        val ad = e.args("success")[1] as RXOWFlowIconAd
        val events = Events()
        ad.setOWFlowConfig(OWFlowConfig.Builder().setOWFlowEventListener(events.of()).build())
        ad.show(activity)
        await { "onShow" in events.names() }
        // The flow icon's view is found in the activity it was shown on, and clicking it reports
        // onClick.
        activity.findViewById<View>(R.id.roulax_ow_flowicon_blame).performClick()
        assertEquals(listOf("onCreated", "onShow", "onClick"), events.names())
        assertWallOpenedFor("ow_flowicon_unit")

        // shown again on another activity without a dismiss: it moves there
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Showing it again on another activity reports onDismiss for the first one, then onCreated
        // and onShow on the new one. The old activity no longer holds the view.
        ad.show(other)
        await(5_000) { events.names().count { it == "onShow" } == 2 }
        assertEquals(listOf("onCreated", "onShow", "onClick", "onDismiss", "onCreated", "onShow"), events.names())
        assertEquals(null, activity.findViewById<View>(R.id.roulax_ow_flowicon_blame))
        assertTrue(other.findViewById<View>(R.id.roulax_ow_flowicon_blame).isShown)
    }

    @Test
    fun aLoadedOfferIsReusedForItsUnitAndAServerErrorFailsWith9101() {
        userReady()
        val sdkAd = RXSDK.createRXSdkAd()
        val e = Events()
        sdkAd.loadOWNativeIcon("ow_native_icon_unit", e.of())
        await { e.calls.size == 1 }
        // A second load of the same unit succeeds from the loaded offer: there is still only one
        // /sdk/v3 request.
        sdkAd.loadOWNativeIcon("ow_native_icon_unit", e.of())
        await { e.calls.size == 2 }
        assertEquals(listOf("success", "success"), e.names())
        assertEquals(1, StubServer.requests("/sdk/v3").size)
        // A response code of 1 from the server fails the flow icon load with 9101.
        StubServer.setData("/sdk/v3", "ow_flowicon_unit", """{"code":1,"msg":"error"}""")
        sdkAd.loadOWFlowIcon("ow_flowicon_unit", e.of())
        await { e.calls.size == 3 }
        // The third recorded call is the flow icon's, and its error is the second argument.
        assertEquals("9101", (e.calls[2].second[1] as RXError).code)
    }

    @Test
    fun withoutAUserIdEveryOWAdFailsWith9100() {
        initSdk()
        // Runs after initSdk, which may have filled the in-memory user id.
        forgetCachedUserId()
        val e = Events()
        val sdkAd = RXSDK.createRXSdkAd()
        sdkAd.loadOWNative(app, "ow_native_unit", 5, e.of())
        sdkAd.loadOWNativeIcon("ow_native_icon_unit", e.of())
        sdkAd.loadOWFlowIcon("ow_flowicon_unit", e.of())
        await { e.calls.size == 3 }
        // loadOWNative fails with a list of errors, the other two with a single error, so both
        // shapes are turned into one RXError each.
        val codes = e.calls.map { (_, args) -> ((args[1] as? List<*>)?.single() ?: args[1]) as RXError }
        assertEquals(listOf("9100", "9100", "9100"), codes.map { it.code })
        // Without a user id no request reaches /sdk/v3.
        assertTrue(StubServer.requests("/sdk/v3").isEmpty())
    }
}
