/*
 * Tests RXFlowIconAd through the public RXSDK API. Load caches an offer per unit, show adds a
 * floating icon view as the last child of the activity's content, and the icon reports through a
 * FlowConfig event listener. The tests cover sizing and placement in pixels or percent, showing
 * from a background thread, dragging to the edge with a timed half-hide, and clicks that open the
 * offer page. They also check when load reuses or refetches the cached offer and which errors it
 * reports.
 */
package com.alrebex.flowicon

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.alrebex.Events
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.SdkCore
import com.alrebex.SdkTestBase
import com.alrebex.cache.database.dao.FlowIconDao
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.core.interactivead.InteractiveAdRegistry
import com.alrebex.core.interactivead.activity.RXBrowserActivity
import com.alrebex.open.R
import com.alrebex.out.flowicon.FlowConfig
import com.alrebex.out.flowicon.RXFlowIconAd
import com.alrebex.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.concurrent.thread

class FlowIconTest : SdkTestBase() {

    @Before
    fun markWindowsVisible() {
        System.setProperty("robolectric.areWindowsMarkedVisible", "true")
    }

    /**
     * Lazy, so the activity is built only after the Before method has marked windows visible.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private val content: ViewGroup get() = activity.findViewById(android.R.id.content)

    /**
     * Returns once the first callback arrives: success with the ad as its second argument, or
     * failure with the RXError.
     */
    private fun load(unitId: String = "flowicon_unit"): Events {
        val e = Events()
        RXSDK.createRXSdkAd().loadFlowIcon(unitId, e.of())
        await { e.calls.isNotEmpty() }
        return e
    }

    /**
     * The config must be set before show. When not on the main thread, show runs on a new thread
     * that is joined. Idling the main looper afterwards lets the posted placement finish, after
     * which the icon is the newest child of content.
     */
    private fun show(ad: RXFlowIconAd, config: FlowConfig.Builder, e: Events, fromMain: Boolean = true): View {
        ad.setFlowConfig(config.setFlowEventListener(e.of()).build())
        val host = activity
        if (fromMain) ad.show(host) else thread { ad.show(host) }.join()
        await { "onShow" in e.names() }
        shadowOf(Looper.getMainLooper()).idle()
        return content.getChildAt(content.childCount - 1)
    }

    @Test
    fun showsAtTheAskedPlaceOpensTheOfferHidesAndDismisses() {
        initSdk()
        val ad = load().args("success")[1] as RXFlowIconAd
        val e = Events()
        val icon = show(ad, FlowConfig.Builder().setSize(120, 90).setLocation(30, 40), e)
        assertEquals(listOf("onCreated", "onShow"), e.names())
        assertEquals(30f, icon.x)
        assertEquals(40f, icon.y)
        val blame = icon.findViewById<View>(R.id.roulax_flowicon_blame)
        assertEquals(120, blame.width)
        assertEquals(90, blame.height)
        await { StubServer.requests("/track/impression/flowicon_offer_1").isNotEmpty() }

        blame.performClick()
        assertEquals("onClick", e.names().last())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(RXBrowserActivity::class.java.name, intent.component?.className)
        assertEquals(StubServer.baseUrl() + "/creative/interactive.html", intent.getStringExtra(RXBrowserActivity.PARAM_URL_KEY))
        InteractiveAdRegistry.listenerMap[intent.getStringExtra(RXBrowserActivity.UNIQUELY_ID_KEY)]!!.onRewarded()
        assertEquals("onRewarded", e.names().last())

        val dao = FlowIconDao(SdkCore.getInstance().getDatabase())
        // getSetting must return a setting for the unit, or the !! throws inside the await.
        await { dao.getEffectiveOfferByUnitId(SettingRepository.getSetting("flowicon_unit")!!, "flowicon_unit") == null }
        load()
        assertEquals(2, StubServer.requests("/sdk/v1").size)

        ad.hide()
        assertEquals(View.GONE, icon.visibility)
        ad.dismiss()
        assertNull(icon.parent)
        assertEquals(listOf("onCreated", "onShow", "onClick", "onRewarded", "onHide", "onDismiss"), e.names())
    }

    @Test
    fun showsFromAnotherThreadAtPercentLocation() {
        initSdk()
        val ad = load().args("success")[1] as RXFlowIconAd
        val icon = show(ad, FlowConfig.Builder().setPercentLocation(50, 100), Events(), fromMain = false)
        assertEquals((content.width - icon.width) / 2f, icon.x, 1f)
        assertEquals((content.height - icon.height).toFloat(), icon.y, 1f)
    }

    @Test
    fun dragsToTheEdgeHalfHidesThereAndATapBringsItBack() {
        initSdk()
        val ad = load().args("success")[1] as RXFlowIconAd
        val e = Events()
        val icon = show(ad, FlowConfig.Builder(), e)
        assertEquals(0f, icon.x)
        val y = (content.height - icon.height) * 20 / 100f
        assertEquals(y, icon.y, 1f)

        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_UP to 40f).forEach { (action, d) ->
            icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f + d, 10f + d, 0))
        }
        assertEquals(0f, icon.x)
        assertEquals(y + 40, icon.y, 1f)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(-icon.width / 2f, icon.x)
        icon.findViewById<View>(R.id.roulax_flowicon_blame).performClick()
        assertEquals(0f, icon.x)
        assertEquals(listOf("onCreated", "onShow"), e.names())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun reusesTheCachedOfferAndReportsNoBidAndOfferWithoutImage() {
        initSdk()
        load()
        load()
        assertEquals(1, StubServer.requests("/sdk/v1").size)

        StubServer.setData("/sdk/v1", "flow_empty", """{"code":0,"msg":"ok","data":[]}""")
        assertEquals(RXError.NOT_BID.code, (load("flow_empty").args("failure")[1] as RXError).code)
        StubServer.setData("/sdk/v1", "flow_bad", """{"code":0,"msg":"ok","data":[{"id":"x","click_url":"{server}/c"}]}""")
        assertEquals("9011", (load("flow_bad").args("failure")[1] as RXError).code)
    }
}
