/*
 * Checks RXSDKOWBridge, the offer-wall side of the bridge: user id and reward listeners stored on
 * the RXWallImpl singleton, and the OW native, native icon and flow icon formats placed in a new
 * host activity. Setup builds the activity, makes it UnityPlayer.currentActivity, waits for layout
 * and then runs initSdk, so every test starts initialised. Each format test sets a user id before
 * loading or showing.
 */
package com.alrebex.bridge

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.alrebex.Events
import com.alrebex.SdkTestBase
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.mvp.RXWallActivity
import com.alrebex.stub.StubServer
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RXSDKOWBridgeTest : SdkTestBase() {

    private lateinit var game: Activity
    private lateinit var root: FrameLayout

    @Before
    fun startGame() {
        // Set before the activity is built; initSdk runs last, once the host activity is in place.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true")
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        root = FrameLayout(game)
        game.setContentView(root)
        UnityPlayer.currentActivity = game
        await { root.height > 0 }
        initSdk()
    }

    /**
     * Throws if the ad info is not a JSON string with a unit_id.
     */
    private fun unitOf(adInfo: Any?) = JSONObject(adInfo as String).getString("unit_id")

    @Test
    fun userIdRewardedTotalAndRewardListeners() {
        val rewards = Events()
        val prize = Events().of<RXBridgeOWPrizeRewardListener>()
        RXSDKOWBridge.setOfferWallRewardListener(rewards.of())
        RXSDKOWBridge.setOfferWallPrizeRewardListener(prize)
        RXSDKOWBridge.setUserId("demo_user")
        await { rewards.calls.isNotEmpty() }
        assertEquals("demo_user", RXWallImpl.getInstance().userId)
        assertEquals(listOf("demo_user", 30L), rewards.args("onRewardChanged"))
        assertEquals(30L, RXSDKOWBridge.getUserRewarded())
        assertSame(prize, RXWallImpl.getInstance().getOfferWallPrizeRewardListener())
    }

    @Test
    fun owNativeIsShownAtXYAndDestroyed() {
        RXSDKOWBridge.setUserId("demo_user")
        val e = Events()
        RXSDKOWBridge.setRXOWNativeListener("ow_native_unit", e.of())
        RXSDKOWBridge.showOWNative("ow_native_unit", 300, 250, 10, 20)
        await { "onRenderSuccess" in e.names() && (root.getChildAt(0) as? FrameLayout)?.childCount == 1 }
        val container = root.getChildAt(0)
        assertEquals(10f, container.x)
        assertEquals(20f, container.y)
        assertEquals("ow_native_unit", unitOf(e.args("success")[0]))
        RXSDKOWBridge.destroyOWNative()
        await { container.parent == null }
        assertEquals(0, (container as FrameLayout).childCount)
    }

    @Test
    fun owNativeIconOpensTheWall() {
        RXSDKOWBridge.setUserId("demo_user")
        val e = Events()
        RXSDKOWBridge.setRXOWNativeIconListener("ow_native_icon_unit", e.of())
        RXSDKOWBridge.loadOWNativeIcon("ow_native_icon_unit")
        await { "success" in e.names() }
        assertEquals(StubServer.baseUrl() + "/creative/image.png", RXSDKOWBridge.getOWNativeIconResource("ow_native_icon_unit"))
        RXSDKOWBridge.callOWNativeIconClick("ow_native_icon_unit")
        await { "onAdShowSuccess" in e.names() }
        assertEquals("ow_native_icon_unit", unitOf(e.args("onAdShowSuccess")[0]))
        assertEquals(RXWallActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
    }

    @Test
    fun owFlowIconShowsHidesAndDismisses() {
        RXSDKOWBridge.setUserId("demo_user")
        val e = Events()
        RXSDKOWBridge.setRXOWFlowIconListener("ow_flowicon_unit", e.of())
        RXSDKOWBridge.loadOWFlowIcon("ow_flowicon_unit")
        await { "success" in e.names() }
        val content = game.findViewById<FrameLayout>(android.R.id.content)
        RXSDKOWBridge.showOWFlowIconWithLocation("ow_flowicon_unit", false, 100, 100, 30, 40)
        await { "onShow" in e.names() }
        val icon = content.getChildAt(1)
        assertEquals(30f, icon.x)
        assertEquals(40f, icon.y)
        RXSDKOWBridge.hideOWFlowIcon("ow_flowicon_unit")
        assertEquals(View.GONE, icon.visibility)
        RXSDKOWBridge.showOWFlowIcon("ow_flowicon_unit", false, 0, 0)
        assertEquals(View.VISIBLE, icon.visibility)
        RXSDKOWBridge.dismissOWFlowIcon("ow_flowicon_unit")
        await { "onDismiss" in e.names() }
        assertNull(icon.parent)
        RXSDKOWBridge.showOWFlowIconWithLocation("ow_flowicon_unit", false, 100, 100, -1, 40)
        await { e.names().count { it == "onShow" } == 3 }
        assertEquals(
            listOf("success", "onCreated", "onShow", "onHide", "onShow", "onDismiss", "onCreated", "onShow"),
            e.names()
        )
        assertTrue(e.calls.all { unitOf(it.second[0]) == "ow_flowicon_unit" })
    }
}
