/*
 * Tests the reward video ad end to end under Robolectric. load asks RXSDK for the reward_unit ad
 * and records the load listener; show starts the ad, builds the activity it started and waits for
 * onAdShow. Each test then drives that activity by reporting player progress or clicking its close
 * controls. It checks the recorded event names, whether the activity finishes, and the tracking
 * requests StubServer received; failures are read as the RXError in the listener's second
 * argument.
 */
package com.alrebex.reward

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.alrebex.Events
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.SdkTestBase
import com.alrebex.open.R
import com.alrebex.out.RXSdkAd
import com.alrebex.out.reward.RXRewardVideoAd
import com.alrebex.out.reward.RXRewardVideoEventListener
import com.alrebex.playercommon.ui.InteractiveView
import com.alrebex.playercommon.ui.RoulaxVideoView
import com.alrebex.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class RewardVideoTest : SdkTestBase() {

    /**
     * Waits for the first load callback, success or failure; callers read the ad or the error from
     * its second argument.
     */
    private fun load(): Events {
        val e = Events()
        RXSDK.createRXSdkAd().loadRewardVideo("reward_unit", e.of<RXSdkAd.RXRewardVideoAdListener>())
        await { e.calls.isNotEmpty() }
        return e
    }

    /**
     * ad.show() leaves the activity to be built from the intent it started; onAdShow is awaited
     * only after that activity is set up.
     */
    private fun show(events: Events): Activity {
        val ad = load().args("success")[1] as RXRewardVideoAd
        ad.setRewardVideoEventListener(events.of<RXRewardVideoEventListener>())
        ad.show()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(RXRewardVideoActivity::class.java, intent).setup().get()
        await { "onAdShow" in events.names() }
        return activity
    }

    /**
     * Reports progress (100, 0) to the player's listener, which these tests use as the video
     * reaching its end.
     */
    private fun Activity.endVideo() =
        findViewById<RoulaxVideoView>(R.id.roulax_video_player).progressUpdateListener!!.invoke(100, 0)

    @Test
    fun rewardedWhenPlayedToTheEnd() {
        initSdk()
        val e = Events()
        val activity = show(e)
        activity.endVideo()
        // A second end report must not reward again, so onRewarded appears only once in the names.
        activity.endVideo()
        assertEquals(listOf("onAdShow", "onRewarded"), e.names())
        // After the reward, an InteractiveView is in the window.
        assertTrue(findView(activity, InteractiveView::class.java))
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(listOf("onAdShow", "onRewarded", "onAdClose"), e.names())
        assertTrue(activity.isFinishing)
        // Impression and video-complete tracking for reward_offer_1 reach the server.
        await { StubServer.requests("/track/impression/reward_offer_1").isNotEmpty() }
        await { StubServer.requests("/track/video/complete/reward_offer_1").isNotEmpty() }
    }

    @Test
    fun closingEarlyAsksAndGivesNoReward() {
        initSdk()
        val e = Events()
        val activity = show(e)
        // Closing before the end first shows a confirm alert; cancel removes it and the activity
        // keeps running.
        activity.findViewById<View>(R.id.roulax_video_close).performClick()
        assertEquals(
            activity.getString(R.string.roulax_video_close_alert_text),
            activity.findViewById<TextView>(R.id.roulax_video_alert_text).text.toString()
        )
        activity.findViewById<View>(R.id.roulax_video_alert_cancel).performClick()
        assertNull(activity.findViewById<View>(R.id.roulax_video_alert_text))
        assertFalse(activity.isFinishing)

        activity.findViewById<View>(R.id.roulax_video_close).performClick()
        // Confirming closes the ad without onRewarded.
        activity.findViewById<View>(R.id.roulax_video_alert_confirm).performClick()
        assertEquals(listOf("onAdShow", "onAdClose"), e.names())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadAndShowErrors() {
        initSdk()
        // A video URL the stub server does not serve makes the load fail as a video load timeout;
        // an empty offer list fails as not bid.
        StubServer.setData("/sdk/v1", "reward_unit", """{"code":0,"msg":"ok","data":[{"id":"v",
            "video_url":"{server}/creative/missing.mp4","endcard":"{server}/creative/endcard.html"}]}""")
        assertEquals(RXError.ERROR_CODE_VIDEO_LOAD_TIMEOUT, (load().args("failure")[1] as RXError).code)

        StubServer.setData("/sdk/v1", "reward_unit", """{"code":0,"msg":"ok","data":[]}""")
        assertEquals(RXError.ERROR_CODE_NOT_BID, (load().args("failure")[1] as RXError).code)
    }

    @Test
    fun showingTwiceFailsWith9016() {
        initSdk()
        val e = Events()
        val ad = load().args("success")[1] as RXRewardVideoAd
        ad.setRewardVideoEventListener(e.of<RXRewardVideoEventListener>())
        ad.show()
        // The second show fails with code 9016 and is the only event; the first show reports
        // nothing because its activity is never built here.
        ad.show()
        assertEquals(listOf("onAdShowFail"), e.names())
        assertEquals("9016", (e.args("onAdShowFail")[1] as RXError).code)
    }

    /**
     * Depth-first search of the window's view tree for any view of cls, including the decor view
     * itself.
     */
    private fun findView(activity: Activity, cls: Class<out View>): Boolean {
        fun walk(v: View): Boolean = cls.isInstance(v) ||
            (v is android.view.ViewGroup && (0 until v.childCount).any { walk(v.getChildAt(it)) })
        return walk(activity.window.decorView)
    }
}
