package com.alrebex.flowicon

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.alrebex.Events
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.SdkTestBase
import com.alrebex.core.interactivead.activity.RXBrowserActivity
import com.alrebex.open.R
import com.alrebex.out.flowicon.FlowConfig
import com.alrebex.out.flowicon.RXFlowIconAd
import com.alrebex.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

class FlowIconTest : SdkTestBase() {

    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private val content: ViewGroup get() = activity.findViewById(android.R.id.content)

    private fun load(unitId: String = "flowicon_unit"): Events {
        val e = Events()
        RXSDK.createRXSdkAd().loadFlowIcon(unitId, e.of())
        await { e.calls.isNotEmpty() }
        return e
    }

    private fun show(ad: RXFlowIconAd, config: FlowConfig.Builder, e: Events, fromMain: Boolean = true): View {
        ad.setFlowConfig(config.setFlowEventListener(e.of()).build())
        if (fromMain) ad.show(activity) else thread { ad.show(activity) }.join()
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

        blame.performClick()
        assertEquals("onClick", e.names().last())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(RXBrowserActivity::class.java.name, intent.component?.className)
        assertEquals(StubServer.baseUrl() + "/creative/interactive.html", intent.getStringExtra(RXBrowserActivity.PARAM_URL_KEY))

        ad.hide()
        assertEquals(View.GONE, icon.visibility)
        ad.dismiss()
        assertNull(icon.parent)
        assertEquals(listOf("onCreated", "onShow", "onClick", "onHide", "onDismiss"), e.names())
    }

    @Test
    fun showsFromAnotherThreadAtPercentOrSettingLocation() {
        initSdk()
        val ad = load().args("success")[1] as RXFlowIconAd
        var icon = show(ad, FlowConfig.Builder().setPercentLocation(50, 100), Events(), fromMain = false)
        assertEquals((content.width - icon.width) / 2f, icon.x, 1f)
        assertEquals((content.height - icon.height).toFloat(), icon.y, 1f)

        ad.dismiss()
        icon = show(ad, FlowConfig.Builder(), Events())
        assertEquals(0f, icon.x)
        assertEquals((content.height - icon.height) * 20 / 100f, icon.y, 1f)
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
