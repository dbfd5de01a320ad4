/*
 * Tests RXInterstitialAd with image and video creatives. The ad is loaded through RXSDK and shown,
 * which starts RXInterstitialActivity from the application, and the event listener reports show,
 * click and close. The show helper builds that activity so its lifecycle renders the ad. The tests
 * then click its views, drive the video player's progress listener, and check tracking requests on
 * StubServer as well as load and show errors.
 */
package com.alrebex.interstitial

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alrebex.Events
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.SdkTestBase
import com.alrebex.open.R
import com.alrebex.out.RXSdkAd
import com.alrebex.out.interstitial.RXInterstitialAd
import com.alrebex.out.interstitial.RXInterstitialEventListener
import com.alrebex.playercommon.ui.RoulaxVideoView
import com.alrebex.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class InterstitialTest : SdkTestBase() {

    /**
     * Waits only for the first load callback. The typed of call fixes which listener interface the
     * proxy implements.
     */
    private fun load(unitId: String): Events {
        val e = Events()
        RXSDK.createRXSdkAd().loadInterstitial(unitId, e.of<RXSdkAd.RXInterstitialAdListener>())
        await { e.calls.isNotEmpty() }
        return e
    }

    /**
     * isReady must be true before show. The started intent is popped from the application shadow
     * and must name the interstitial activity.
     */
    private fun show(unitId: String, events: Events): Activity {
        val ad = load(unitId).args("success")[1] as RXInterstitialAd
        ad.setInterstitialEventListener(events.of<RXInterstitialEventListener>())
        assertTrue(ad.isReady())
        ad.show()
        val intent = startedIntent()!!
        assertEquals(RXInterstitialActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(RXInterstitialActivity::class.java, intent).setup().get()
    }

    private fun startedIntent(): Intent? =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun imageInterstitialShowsClicksAndCloses() {
        initSdk()
        val e = Events()
        val activity = show("interstitial_unit", e)
        await { "onAdShow" in e.names() }
        assertEquals("Install", activity.findViewById<TextView>(R.id.roulax_ad_cta).text)
        await { StubServer.requests("/track/impression/interstitial_offer_1").isNotEmpty() }

        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        assertEquals("onAdClick", e.names().last())
        assertEquals(Intent.ACTION_VIEW, startedIntent()!!.action)
        await { StubServer.requests("/track/notice/interstitial_offer_1").isNotEmpty() }

        activity.findViewById<View>(R.id.roulax_video_close).performClick()
        assertEquals(listOf("onAdShow", "onAdClick", "onAdClose"), e.names())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoInterstitialPlaysAndEndsOnTheEndCard() {
        initSdk()
        val e = Events()
        val activity = show("interstitial_video_unit", e)
        await { "onAdShow" in e.names() }
        await { StubServer.requests("/track/video/start/interstitial_video_offer_1").isNotEmpty() }

        activity.findViewById<RoulaxVideoView>(R.id.roulax_video_player).progressUpdateListener!!.invoke(100, 0)
        assertNull(activity.findViewById<View>(R.id.roulax_video_close))
        assertNotNull(activity.findViewById<View>(R.id.roulax_video_end_card_image))
        assertEquals("Install", activity.findViewById<TextView>(R.id.roulax_rv_end_card_cta).text)
        await { StubServer.requests("/track/video/complete/interstitial_video_offer_1").isNotEmpty() }

        activity.findViewById<View>(R.id.roulax_video_end_card_close).performClick()
        assertEquals(listOf("onAdShow", "onAdClose"), e.names())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadAndShowErrors() {
        initSdk()
        StubServer.setData("/sdk/v1", "interstitial_video_unit", """{"code":0,"msg":"ok","data":[{"id":"v",
            "video_url":"{server}/creative/missing.mp4","endcard":"{server}/creative/endcard.png"}]}""")
        assertEquals(
            RXError.ERROR_CODE_VIDEO_LOAD_TIMEOUT,
            (load("interstitial_video_unit").args("failure")[1] as RXError).code
        )
        StubServer.setData("/sdk/v1", "interstitial_video_unit", """{"code":0,"msg":"ok","data":[]}""")
        assertEquals(RXError.ERROR_CODE_NOT_BID, (load("interstitial_video_unit").args("failure")[1] as RXError).code)

        val e = Events()
        val ad = load("interstitial_unit").args("success")[1] as RXInterstitialAd
        ad.setInterstitialEventListener(e.of<RXInterstitialEventListener>())
        ad.show()
        assertFalse(ad.isReady())
        ad.show()
        assertEquals("9016", (e.args("onAdShowFail")[1] as RXError).code)
    }

    @Test
    fun playbackErrorReports9017() {
        initSdk()
        StubServer.setData("/sdk/v1", "interstitial_video_unit", """{"code":0,"msg":"ok","data":[{"id":"v",
            "video_url":"{server}/creative/endcard.html","endcard":"{server}/creative/endcard.png"}]}""")
        val e = Events()
        val activity = show("interstitial_video_unit", e)
        // the player polls its loader on the clock: let it run
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); "onAdShowFail" in e.names() }
        assertEquals(RXError.ERROR_CODE_VIDEO_PLAY_FAIL, (e.args("onAdShowFail")[1] as RXError).code)
        assertTrue(activity.isFinishing)
    }
}
