/*
 * Drives the static RXSDKBridge API end to end under Robolectric and checks that each ad format
 * reports through its listener and places its views in the host activity. Each test starts a new
 * plain Activity whose content is a FrameLayout, points UnityPlayer.currentActivity at it and
 * waits for layout, so banner and native positions can be checked against the root's measured
 * size. Loads and renders finish asynchronously, so listener calls are captured with Events
 * proxies and awaited. Ad info arrives as a JSON string, and unitOf reads its unit_id. Activities
 * the bridge starts are taken from the game's shadow and built by hand so their lifecycle runs.
 */
package com.alrebex.bridge

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.alrebex.Events
import com.alrebex.RXError
import com.alrebex.SdkTestBase
import com.alrebex.interstitial.RXInterstitialActivity
import com.alrebex.reward.RXRewardVideoActivity
import com.alrebex.stub.StubServer
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class RXSDKBridgeTest : SdkTestBase() {

    private lateinit var game: Activity
    private lateinit var root: FrameLayout

    @Before
    fun startGame() {
        // Set before the activity is built, so Robolectric treats its windows as visible for the
        // views added later.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true")
        // the bridge keeps one banner container per process: each test starts a new game
        listOf("bannerContainer", "bannerRefreshTask").forEach {
            // Only static fields accept set(null, null). getDeclaredField throws if either field
            // is renamed, so this list must match the bridge's field names.
            RXSDKBridge::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        root = FrameLayout(game)
        game.setContentView(root)
        // The tests expect bridge views under root of this activity, so the bridge must see it as
        // the current Unity activity before any show call.
        UnityPlayer.currentActivity = game
        // Banner and native positions are checked against root.width and root.height, which stay
        // zero until the first layout pass.
        await { root.height > 0 }
    }

    /**
     * Throws ClassCastException if the ad info is not a String, and JSONException if it has no
     * unit_id.
     */
    private fun unitOf(adInfo: Any?) = JSONObject(adInfo as String).getString("unit_id")

    /**
     * Each call removes one recorded intent, so calls must follow the order in which activities
     * were started. It returns null when none is left.
     */
    private fun nextStarted(): Intent = shadowOf(game).nextStartedActivity

    @Test
    fun initReportsSuccessAndTheEmptyAppIdText() {
        val e = Events()
        RXSDKBridge.init("demo_app", e.of())
        await { e.calls.isNotEmpty() }
        RXSDKBridge.init("", e.of())
        assertEquals(listOf("onSDKInitSuccess", "onSDKInitFailure"), e.names())
        assertEquals(RXError.EMPTY_APP_ID.msg, e.args("onSDKInitFailure")[0])
    }

    @Test
    fun splashShowsInTheBridgeActivity() {
        initSdk()
        val e = Events()
        RXSDKBridge.setRXSplashListener("splash_unit", e.of())
        RXSDKBridge.loadSplash("splash_unit", 5)
        await { "success" in e.names() }
        assertTrue(RXSDKBridge.isSplashReady("splash_unit"))
        RXSDKBridge.showSplash("splash_unit")
        val intent = nextStarted()
        assertEquals(RXSplashBridgeActivity::class.java.name, intent.component!!.className)
        // Building the started activity runs its lifecycle, and that is what shows the splash and
        // fires onShowSuccess.
        Robolectric.buildActivity(RXSplashBridgeActivity::class.java, intent).setup()
        await { "onShowSuccess" in e.names() }
        assertEquals("splash_unit", unitOf(e.args("onShowSuccess")[0]))
        assertFalse(RXSDKBridge.isSplashReady("splash_unit"))
    }

    @Test
    fun splashActivityReportsAnEmptyOrUnloadedUnit() {
        val e = Events()
        RXSDKBridge.setRXSplashListener("", e.of())
        RXSDKBridge.setRXSplashListener("unloaded_unit", e.of())
        for (unit in listOf("", "unloaded_unit")) {
            RXSDKBridge.showSplash(unit)
            val activity = Robolectric.buildActivity(RXSplashBridgeActivity::class.java, nextStarted()).setup().get()
            assertTrue(activity.isFinishing)
        }
        assertEquals(listOf("onShowFailure", "onShowFailure"), e.names())
        assertEquals(listOf("unknown", "unloaded_unit"), e.calls.map { unitOf(it.second[0]) })
        assertEquals(listOf(RXError.EMPTY_UNIT_ID.msg, "Bridge RXSplashAd is null"), e.calls.map { it.second[1] })
    }

    @Test
    fun bannerIsPlacedAtTheTopOrTheBottom() {
        initSdk()
        val e = Events()
        RXSDKBridge.setRXBannerListener("banner_unit", e.of())
        RXSDKBridge.showBanner("banner_unit", 0, 300, 50, 60_000)
        await { "onRenderSuccess" in e.names() }
        val top = root.getChildAt(0) as FrameLayout
        assertEquals((root.width - 300) / 2f, top.x)
        assertEquals(0f, top.y)
        assertEquals(1, top.childCount)
        assertEquals("banner_unit", unitOf(e.args("success")[0]))

        // Running the setup again clears the static banner state and swaps in a new activity. The
        // same listener stays registered, so the render count reaches 2.
        startGame()
        RXSDKBridge.showBanner("banner_unit", 1, 300, 50, 60_000)
        await { e.names().count { it == "onRenderSuccess" } == 2 }
        val bottom = root.getChildAt(0) as FrameLayout
        assertEquals(root.height - 50f, bottom.y)
        assertEquals(1, bottom.childCount)
    }

    @Test
    fun bannerShownAgainRefreshesOnlyTheNewUnit() {
        initSdk()
        val first = Events()
        val second = Events()
        RXSDKBridge.setRXBannerListener("banner_unit", first.of())
        RXSDKBridge.setRXBannerListener("other_unit", second.of())
        RXSDKBridge.showBanner("banner_unit", 0, 300, 50, 10_000)
        await { "onAdShow" in first.names() }
        RXSDKBridge.showBanner("other_unit", 0, 300, 50, 30_000)
        await { "failure" in second.names() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        await { first.names().count { it == "success" } + second.names().size >= 3 }
        assertEquals(listOf("failure", "failure"), second.names())
        assertEquals(1, first.names().count { it == "success" })
    }

    @Test
    fun nativeIsShownAtXYAndDestroyed() {
        initSdk()
        val e = Events()
        RXSDKBridge.setRXNativeListener("native_unit", e.of())
        RXSDKBridge.showNative("native_unit", 300, 250, 10, 20)
        await { "onRenderSuccess" in e.names() && (root.getChildAt(0) as? FrameLayout)?.childCount == 1 }
        val container = root.getChildAt(0)
        assertEquals(10f, container.x)
        assertEquals(20f, container.y)
        assertEquals("native_unit", unitOf(e.args("success")[0]))
        RXSDKBridge.destroyNative()
        await { container.parent == null }
        assertEquals(0, (container as FrameLayout).childCount)
    }

    @Test
    fun flowIconShowsHidesAndDismisses() {
        initSdk()
        val e = Events()
        RXSDKBridge.setRXFlowIconListener("flowicon_unit", e.of())
        RXSDKBridge.loadFlowIcon("flowicon_unit")
        await { "success" in e.names() }
        val content = game.findViewById<FrameLayout>(android.R.id.content)
        RXSDKBridge.showFlowIconWithLocation("flowicon_unit", false, 100, 100, 30, 40)
        await { "onShow" in e.names() }
        val icon = content.getChildAt(1)
        assertEquals(30f, icon.x)
        assertEquals(40f, icon.y)
        RXSDKBridge.hideFlowIcon("flowicon_unit")
        await { "onHide" in e.names() }
        assertEquals(View.GONE, icon.visibility)
        RXSDKBridge.showFlowIcon("flowicon_unit", false, 0, 0)
        await { e.names().count { it == "onShow" } == 2 }
        assertEquals(View.VISIBLE, icon.visibility)
        RXSDKBridge.dismissFlowIcon("flowicon_unit")
        await { "onDismiss" in e.names() }
        assertNull(icon.parent)
        // a location with one negative coordinate is no location
        RXSDKBridge.showFlowIconWithLocation("flowicon_unit", false, 100, 100, -1, 40)
        await { e.names().count { it == "onShow" } == 3 }
        assertEquals(
            listOf("success", "onCreated", "onShow", "onHide", "onShow", "onDismiss", "onCreated", "onShow"),
            e.names()
        )
        assertEquals("flowicon_unit", unitOf(e.args("onDismiss")[0]))
    }

    @Test
    fun nativeIconClickAndImpression() {
        initSdk()
        val e = Events()
        RXSDKBridge.setRXNativeIconListener("native_icon_unit", e.of())
        assertEquals("", RXSDKBridge.getNativeIconResource("native_icon_unit"))
        RXSDKBridge.loadNativeIcon("native_icon_unit")
        await { "success" in e.names() }
        assertEquals(StubServer.baseUrl() + "/creative/image.png", RXSDKBridge.getNativeIconResource("native_icon_unit"))
        RXSDKBridge.onNativeIconImpression("native_icon_unit")
        await { StubServer.requests("/track/impression/native_icon_offer_1").isNotEmpty() }
        RXSDKBridge.callNativeIconClick("native_icon_unit")
        await { StubServer.requests("/track/notice/native_icon_offer_1").isNotEmpty() }
        assertEquals(Intent.ACTION_VIEW, nextStarted().action)
        await { "onAdShowSuccess" in e.names() }
        assertEquals("native_icon_unit", unitOf(e.args("onAdShowSuccess")[0]))
    }

    @Test
    fun rewardVideoAndInterstitialLoadThenShow() {
        initSdk()
        val reward = Events()
        val interstitial = Events()
        RXSDKBridge.setRXRewardVideoListener("reward_unit", reward.of())
        RXSDKBridge.setRXInterstitialListener("interstitial_unit", interstitial.of())
        assertFalse(RXSDKBridge.isRewardVideoReady("reward_unit"))
        RXSDKBridge.loadRewardVideo("reward_unit")
        RXSDKBridge.loadInterstitial("interstitial_unit")
        await { "success" in reward.names() && "success" in interstitial.names() }
        assertTrue(RXSDKBridge.isRewardVideoReady("reward_unit"))
        assertTrue(RXSDKBridge.isInterstitialReady("interstitial_unit"))

        RXSDKBridge.showRewardVideo("reward_unit")
        val video = nextStarted()
        assertEquals(RXRewardVideoActivity::class.java.name, video.component!!.className)
        Robolectric.buildActivity(RXRewardVideoActivity::class.java, video).setup()
        await { "onAdShow" in reward.names() }
        assertEquals("reward_unit", unitOf(reward.args("onAdShow")[0]))
        assertFalse(RXSDKBridge.isRewardVideoReady("reward_unit"))

        RXSDKBridge.showInterstitial("interstitial_unit")
        val page = nextStarted()
        assertEquals(RXInterstitialActivity::class.java.name, page.component!!.className)
        Robolectric.buildActivity(RXInterstitialActivity::class.java, page).setup()
        await { "onAdShow" in interstitial.names() }
        assertFalse(RXSDKBridge.isInterstitialReady("interstitial_unit"))
    }
}
