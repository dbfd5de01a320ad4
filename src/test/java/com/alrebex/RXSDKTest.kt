package com.alrebex

import android.app.Activity
import android.content.Intent
import com.alrebex.cache.database.dao.SettingDao
import com.alrebex.cache.database.entity.OfferBanner
import com.alrebex.cache.database.repository.RequestTimesProvider
import com.alrebex.cache.database.repository.TemplateRepository
import com.alrebex.click.ClickHandler
import com.alrebex.core.interactivead.InteractiveAdRegistry
import com.alrebex.core.interactivead.activity.RXBrowserActivity
import com.alrebex.core.interactivead.listener.WebBrowserListener
import com.alrebex.net.AdRequest
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.out.RXSdkAd
import com.alrebex.stub.StubServer
import com.alrebex.track.EventTracker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

class RXSDKTest : SdkTestBase() {

    /**
     * Runs an init that is expected to fail and returns the code from the first onSDKInitFailure.
     * Events.args uses first(), so this throws if only a success arrived.
     */
    private fun initError(appId: String = "demo_app"): String {
        val events = Events()
        RXSDK.init(appId, events.of())
        // Init answers asynchronously through the main looper, so the loop idles the looper until
        // any callback is recorded.
        await { events.calls.isNotEmpty() }
        return (events.args("onSDKInitFailure")[0] as RXError).code
    }

    @Test
    fun sdkStartsWhenTheHostCreatesTheProvider() {
        // Only the provider set up in SdkTestBase has run here, yet the application and context
        // are already set, without any init call.
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, SdkCore.getInstance().application)
        assertSame(app, SdkCore.getInstance().context)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(activity.get(), SdkCore.getInstance().getCurrentActivity())
        // After destroy, getCurrentActivity returns null, so tracking follows the lifecycle rather
        // than keeping the last activity created.
        activity.pause().stop().destroy()
        assertNull(SdkCore.getInstance().getCurrentActivity())
    }

    @Test
    fun initStoresTheUnitsSettings() {
        initSdk()
        val setting = SettingDao(SdkCore.getInstance().getDatabase()).getSettingByUnitId("splash_unit")
        assertNotNull(setting)
        // This value and 10019 are the stub's answers for these units, stored by init.
        assertEquals(5, setting!!.closeButtonDelayTime)
        assertEquals(10019, TemplateRepository.getTemplate("banner_unit").templateId)
        assertEquals("demo_app", StubServer.requests("/ad/v1").single().param("app_id"))
        assertTrue(RXSDK.isInitialized())
        // a second init within the cache time does not ask again
        initSdk()
        assertEquals(1, StubServer.requests("/ad/v1").size)
    }

    @Test
    fun initFailsWithAnEmptyAppId() {
        assertEquals("9001", initError(""))
    }

    @Test
    fun initFailsAfterGdprAuthorityIsRefused() {
        RXSDK.setGDPRAuth(false)
        assertEquals("9102", initError())
        // A refused consent fails before any request reaches /ad/v1.
        assertTrue(StubServer.requests("/ad/v1").isEmpty())
        // Restoring consent lets a later init succeed, so the refusal is not sticky.
        RXSDK.setGDPRAuth(true)
        initSdk()
    }

    @Test
    fun initFailsWhileInitialisingAndOnBadAnswers() {
        val first = Events()
        RXSDK.init("demo_app", first.of())
        // This init starts while the first is still pending, so it gets 9004, yet the first one
        // still completes with success.
        assertEquals("9004", initError())
        await { first.calls.isNotEmpty() }
        assertEquals(listOf("onSDKInitSuccess"), first.names())

        // setData overrides the answer for one app id only, so demo_app keeps its normal answer.
        StubServer.setData("/ad/v1", "other_app", "not json")
        assertEquals("9005", initError("other_app"))
        StubServer.setData("/ad/v1", "other_app", """{"code":1,"msg":"bad","data":{}}""")
        // Well-formed JSON with a non-zero code maps to 9008, which differs from 9005 for text
        // that does not parse.
        assertEquals("9008", initError("other_app"))
    }

    @Test
    fun loadFailsBeforeInitAndForAnEmptyUnitId() {
        val ad = RXSDK.createRXSdkAd()
        val before = Events()
        ad.loadBanner(RuntimeEnvironment.getApplication(), "banner_unit", before.of<RXSdkAd.RXBannerAdListener>())
        // No await comes before this check, so the 9003 failure was reported before loadBanner
        // returned, with the unit id echoed in RXAdInfo.
        assertEquals("9003", (before.args("failure")[1] as RXError).code)
        assertEquals("banner_unit", (before.args("failure")[0] as RXAdInfo).unitId)

        initSdk()
        val empty = Events()
        // An empty unit id fails with 9002, again before the call returns.
        ad.loadSplash("", 3000, empty.of<RXSdkAd.RXSplashAdListener>())
        assertEquals("9002", (empty.args("failure")[1] as RXError).code)
        val native = Events()
        ad.loadNative(RuntimeEnvironment.getApplication(), "", 0, native.of<RXSdkAd.RXNativeAdListener>())
        // The native listener's failure carries a list of errors; here it holds a single 9002.
        assertEquals("9002", (native.args("failure")[1] as List<*>).map { (it as RXError).code }.single())
    }

    @Test
    fun adRequestsCountRequestsPerUnit() {
        initSdk()
        AdRequest.requestOffers("banner_unit")
        val result = AdRequest.requestOffers("banner_unit", 0.5)
        AdRequest.requestOffers("splash_unit")
        assertNull(result.error)
        assertEquals("req_banner_unit", result.requestId)
        assertEquals("banner_offer_1", result.offers.getJSONObject(0).getString("id"))
        val sent = StubServer.requests("/sdk/v1")
        // req_times is counted per unit: banner_unit sends 1 and then 2, while splash_unit starts
        // its own count at 1.
        assertEquals(listOf("1", "2", "1"), sent.map { it.param("req_times") })
        assertEquals(listOf("banner_unit", "banner_unit", "splash_unit"), sent.map { it.param("unit_id") })
        assertEquals("demo_app", sent[1].param("app_id"))
        assertEquals(2, RequestTimesProvider.getRequestTimes("banner_unit"))

        // An unknown unit gives an empty offer array with no error, so an empty answer is not a
        // failure at this level.
        assertEquals(0, AdRequest.requestOffers("unknown_unit").offers.length())
        assertNull(AdRequest.requestOffers("unknown_unit").error)
        StubServer.setData("/sdk/v1", "banner_unit", """{"code":2,"msg":"down","data":[]}""")
        // A non-zero server code maps to 9008 here too, as it does for init.
        assertEquals("9008", AdRequest.requestOffers("banner_unit").error!!.code)
    }

    @Test
    fun clickOpensTheOffersPageAsItsJumpTypeSaysAndPingsNotices() {
        val app = RuntimeEnvironment.getApplication()
        // Builds an offer whose click and notice URLs embed openType, so each click's intent and
        // notice can be told apart.
        fun offer(openType: Int) = OfferBanner().apply {
            unitId = "banner_unit"
            fromJson(JSONObject("""{"id":"o$openType","click_url":"https://ads.example/click?o=$openType",
                "open_type":$openType,"notice_url":["https://notice.example/track/notice/o$openType"]}"""))
        }
        val listener = Events().of<WebBrowserListener>()
        // The o=3 expected below holds only while JUMP_TYPE_IN_APP is 3.
        ClickHandler.click(app, offer(ClickHandler.JUMP_TYPE_IN_APP), listener)
        val inApp = shadowOf(app).nextStartedActivity
        assertEquals(RXBrowserActivity::class.java.name, inApp.component!!.className)
        assertEquals("https://ads.example/click?o=3", inApp.getStringExtra(RXBrowserActivity.PARAM_URL_KEY))
        assertEquals("banner_unit", inApp.getStringExtra(RXBrowserActivity.UNIT_ID_KEY))
        // The browser activity finds its listener in InteractiveAdRegistry under the unique id
        // passed in the intent.
        assertSame(listener, InteractiveAdRegistry.listenerMap[inApp.getStringExtra(RXBrowserActivity.UNIQUELY_ID_KEY)])

        ClickHandler.click(app, offer(2))
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://ads.example/click?o=2", browser.dataString)
        // The click starts from the application context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(browser.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // the alrebex.server setting points every host at the stand-in
        await { StubServer.requests("/track/notice").size == 2 }
        // The two notices are sent in the background, so they are compared as a set, without
        // order.
        assertEquals(setOf("/track/notice/o3", "/track/notice/o2"), StubServer.requests("/track/notice").map { it.path }.toSet())
        // Once the property is cleared, resolve returns the URL unchanged; it only rewrites hosts
        // while the property is set.
        System.clearProperty(HttpClient.SERVER_PROPERTY)
        assertEquals("https://ads.example/click?o=2", HttpClient.resolve("https://ads.example/click?o=2"))
    }

    @Test
    fun httpHelpersReachTheStandIn() {
        // A null map value is left out of the query, as the null user_id check below shows.
        val answer = HttpClient.getJson("https://ow.example/unit/v1", mapOf("unit_id" to "ow_flowicon_unit", "user_id" to null))
        assertEquals(0, answer!!.getInt("code"))
        val sent = StubServer.requests("/unit/v1").single()
        assertEquals("GET", sent.method)
        assertEquals("ow_flowicon_unit", sent.param("unit_id"))
        assertNull(sent.param("user_id"))
        StubServer.setData("/unit/v1", "bad", "oops")
        // A body that is not JSON, and a missing resource, both make getJson return null rather
        // than throw.
        assertNull(HttpClient.getJson("https://ow.example/unit/v1", mapOf("unit_id" to "bad")))
        assertNull(HttpClient.getJson("https://ow.example/creative/none.json"))

        val images = CopyOnWriteArrayList<Boolean>()
        // prefetchImage runs on TimerUtil's executor. Results are added there and read on the test
        // thread, hence the copy-on-write list.
        TimerUtil.execute {
            images += HttpClient.prefetchImage("https://cdn.example/creative/image.png")
            images += HttpClient.prefetchImage("https://cdn.example/creative/none.png")
        }
        await { images.size == 2 }
        // The first result is true for the served image and the second false for the missing one.
        assertEquals(listOf(true, false), images)

        EventTracker.getInstance().trackEvent("core_event", mapOf("unit_id" to "banner_unit"))
        await { StubServer.requests("/sdk_analytics").isNotEmpty() }
        val event = StubServer.requests("/sdk_analytics").single()
        assertEquals("core_event", event.param("event"))
        // params arrives as nested JSON that the test parses back.
        assertEquals("banner_unit", JSONObject(event.param("params")).getString("unit_id"))
    }
}
