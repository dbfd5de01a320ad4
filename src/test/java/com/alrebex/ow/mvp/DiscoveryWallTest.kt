/*
 * WallTestBase opens RXWallActivity the way an offer-wall ad click does. startWall sets up the SDK
 * and demo_user once per test, sets the usage-stats app op, calls startOfferWall from a host
 * activity, and builds the wall from the intent that call started; closeWalls destroys every wall
 * after the test. DiscoveryWallTest serves offers to /sdk/v3 and drives the wall's pages: the
 * terms and usage-access gate, the Discovery list with paging by drag gestures, play now, task
 * detail, support Q&A, and row recycling in the Q&A adapters. Helpers advance the main looper so
 * that RecyclerView lays out rows before they are read.
 */
package com.alrebex.ow.mvp

import android.app.Activity
import android.app.AppOpsManager
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrebex.SdkCore
import com.alrebex.SdkTestBase
import com.alrebex.cache.database.entity.OWSetting
import com.alrebex.open.R
import com.alrebex.ow.api.RXWallApi
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.core.cache.dao.UnActionTaskDao
import com.alrebex.ow.core.manager.OWUnitManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.QAItem
import com.alrebex.ow.mvp.view.fragment.adapter.DiscoveryRecycleViewAdapter
import com.alrebex.ow.mvp.view.fragment.adapter.QAAdapter
import com.alrebex.ow.mvp.view.fragment.adapter.QuestionAnswerAdapter
import com.alrebex.stub.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Opens the offer wall for "demo_user" as an offer-wall ad click does. */
internal abstract class WallTestBase : SdkTestBase() {

    /**
     * Keeps every controller built in a test, because startWall can run several times, as in
     * gateRules, and wall only holds the latest one.
     */
    private val walls = mutableListOf<ActivityController<RXWallActivity>>()
    lateinit var wall: ActivityController<RXWallActivity>
    val activity: RXWallActivity get() = wall.get()
    val app get() = RuntimeEnvironment.getApplication()

    @After
    fun closeWalls() = walls.forEach { it.pause().stop().destroy() }

    fun startWall(usageAccess: Boolean) {
        // Only the first wall of a test starts the SDK and sets the user. Later walls reuse that
        // state, including the accepted terms.
        if (walls.isEmpty()) {
            initSdk()
            RXWallApi.setUserId("demo_user")
        }
        // MODE_DEFAULT leaves usage access not granted.
        usageAccess(if (usageAccess) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_DEFAULT)
        val setting = OWSetting.fromJson("ow_native_unit", JSONObject("""{"vcn":"Coins","app_incentive":"1"}"""))
        val config = OWConfig("demo_app", "ow_native_unit", OWUnitManager.AD_TYPE_NATIVE, "c1", "", "", setting)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        RXWallImpl.getInstance().startOfferWall(host, config)
        // nextStartedActivity takes the intent startOfferWall launched, so the wall is built
        // exactly as it would be started.
        wall = Robolectric.buildActivity(RXWallActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        walls += wall
    }

    /**
     * Sets the usage-stats app op for this process's uid and package, which is where the wall
     * looks for usage access.
     */
    fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    /** Terms accepted, usage access granted: Discovery loads. */
    fun openWall() {
        startWall(true)
        click(R.id.roulax_termes_accept)
    }

    fun click(id: Int, root: View = activity.window.decorView) = click(root.findViewById<View>(id))

    /**
     * performClick returns true only when a click listener ran, so a view without one fails the
     * test.
     */
    fun click(view: View) = assertTrue(view.performClick())

    /**
     * The !! throws if the view is absent. shown is the check to use when absence is expected.
     */
    fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    fun shown(id: Int) = activity.findViewById<View>(id) != null

    fun list(id: Int): RecyclerView = view(id)

    /** The item at [position], scrolled to and laid out (the clock runs so that frames come). */
    fun item(listId: Int, position: Int): View {
        // Each poll advances the clock by one 16 ms frame, so the RecyclerView keeps laying out
        // until the holder for the position exists.
        list(listId).scrollToPosition(position)
        await {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            list(listId).findViewHolderForAdapterPosition(position) != null
        }
        return list(listId).findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun startedIntent() = shadowOf(app).nextStartedActivity

    /**
     * The same unit as startWall, but its setting carries only the currency name.
     */
    fun config() = OWConfig("demo_app", "ow_native_unit", OWUnitManager.AD_TYPE_NATIVE, "c1", "", "",
        OWSetting.fromJson("ow_native_unit", JSONObject("""{"vcn":"Coins"}""")))

    /** [adapter]'s list, [height] px high, alone in an activity and laid out. */
    fun hosted(host: Activity, adapter: RecyclerView.Adapter<*>, height: Int) = RecyclerView(host).apply {
        layoutManager = LinearLayoutManager(host)
        this.adapter = adapter
        host.setContentView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        // 100 ms of clock lets the list do its first layout before the caller reads children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Scrolls [list] down a row at a time to its end, handing each step's rows (position, view) to [check]. */
    fun scrollDown(list: RecyclerView, check: (Int, View) -> Unit) {
        while (list.canScrollVertically(1)) {
            // Each step scrolls by the height of the first visible row, then passes every attached
            // row with its adapter position. The loop ends once the list cannot scroll further
            // down.
            list.scrollBy(0, list.getChildAt(0).height)
            (0 until list.childCount).map(list::getChildAt).forEach { check(list.getChildAdapterPosition(it), it) }
        }
    }
}

internal class DiscoveryWallTest : WallTestBase() {

    private val offers = R.id.roulax_discovery_recyclerview

    /**
     * Offer 2 is task type 2 with a single described task. Every other offer is type 1 with two
     * timed steps. Each id gets its own package com.example.o<id> and its own tracking URLs.
     */
    private fun serveOffers(vararg ids: Int) {
        val data = ids.map { id ->
            val tasks = if (id == 2) """[{"desc":"Reach level 5","reward":40}]"""
            else """[{"step":1,"minutes":1,"reward":10},{"step":2,"minutes":5,"reward":20}]"""
            JSONObject().put("id", "$id").put("title", "Offer $id").put("package_name", "com.example.o$id")
                .put("click_url", "{server}/track/click/o$id").put("notice_url", "[\"{server}/track/notice/o$id\"]")
                .put("impression_url", "[\"{server}/track/impression/o$id\"]")
                .put("task_type", if (id == 2) 2 else 1).put("task_list", JSONArray(tasks))
        }
        StubServer.setData("/sdk/v3", "ow_native_unit", JSONObject().put("code", 0).put("data", JSONArray(data)).toString())
    }

    /**
     * The offers in the adapter's data, in order, by campaign id.
     */
    private fun shownIds() = (list(offers).adapter as DiscoveryRecycleViewAdapter).getData().map { it.campaignId }

    private fun awaitOffers(count: Int) = await { list(offers).adapter?.itemCount == count }

    /**
     * Consumes the next started intent on each call, so the polls inside await walk through the
     * intents in order.
     */
    private fun clickUrlOpened(id: Int) = startedIntent()?.dataString == StubServer.baseUrl() + "/track/click/o$id"

    // a drag on the Discovery page at its end: up (dy < 0) loads more, down refreshes
    private fun pull(dy: Float) {
        // Scrolling to the bottom first puts the page at its end, which the load-more gesture
        // needs.
        val scroll = view<NestedScrollView>(R.id.roulax_discovery_scrollview)
        if (dy < 0) scroll.scrollTo(0, 100_000)
        // The touch sequence goes to the scroll view's parent: down at y 300, a move of a tenth of
        // dy, then the full dy, then up.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dy / 10, MotionEvent.ACTION_MOVE to dy,
            MotionEvent.ACTION_UP to dy).forEach { (action, y) ->
            (scroll.parent as View).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, 300f + y, 0))
        }
    }

    @Test
    fun gateThenDiscoveryShowsTheOffers() {
        serveOffers(1, 2, 3)
        startWall(false)
        click(R.id.roulax_termes_accept)
        click(R.id.roulax_usagestats_accept)
        // Accepting the usage prompt opens the system usage-access settings. Granting access there
        // and pausing and resuming the wall makes it load the offers.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, startedIntent().action)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        wall.pause().resume()
        awaitOffers(3)
        assertEquals(listOf("1", "2", "3"), shownIds())
        assertEquals("Offer 2", item(offers, 1).findViewById<TextView>(R.id.roulax_discovery_item_name_tv).text)
        assertEquals("demo_user", StubServer.requests("/sdk/v3")[0].param("user_id"))
    }

    @Test
    fun gateRules() {
        // terms rejected twice: the wall closes
        startWall(false)
        click(R.id.roulax_termes_reject)
        click(R.id.roulax_sec_termes_reject)
        // Rejecting the terms and then rejecting the second confirmation finishes the wall.
        assertTrue(activity.isFinishing)
        // accepted at the second confirmation, usage access refused: the error page
        startWall(false)
        click(R.id.roulax_termes_reject)
        click(R.id.roulax_sec_termes_accept)
        click(R.id.roulax_usagestats_reject)
        // Refusing usage access leads to the error page instead of the offers.
        await { view<View>(R.id.roulax_discovery_error_nodata).visibility == View.VISIBLE }
        // the terms are remembered; a device under risk control sees the notice first
        StubServer.setData("/v3/my_task_list", "demo_user", """{"code":0,"data":{"risk":{"d_stat":"1"},"list":[]}}""")
        serveOffers(1)
        startWall(true)
        // The terms page is skipped because this test accepted the terms earlier.
        assertFalse(shown(R.id.roulax_termes_accept))
        await { shown(R.id.roulax_cheating_confirm) }
        click(R.id.roulax_cheating_confirm)
        awaitOffers(1)
        // Offers are fetched only after the notice is confirmed, with a single /sdk/v3 request.
        assertEquals(1, StubServer.requests("/sdk/v3").size)
    }

    @Test
    fun loadMoreAppendsTheNextPage() {
        serveOffers(1, 3, 4, 5, 6, 7, 8)
        openWall()
        // Seven offers are served but five are shown first: the first page holds five.
        awaitOffers(5)
        pull(-300f)
        awaitOffers(7)
        assertEquals(listOf("1", "3", "4", "5", "6", "7", "8"), shownIds())
        // Scrolls to the last row before pulling again; with all offers shown, the pull reports
        // "No more data".
        item(offers, 6)
        pull(-300f)
        await { ShadowToast.getTextOfLatestToast() == "No more data" }
        // scrolled to the end: the last offer's impression
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await { StubServer.requests("/track/impression/o8").isNotEmpty() }
    }

    @Test
    fun playNowOpensTheOfferAndRecordsIt() {
        serveOffers(1, 3)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.o3" })
        openWall()
        awaitOffers(1)
        // The reward button on the first row is play now. Offer 3 is installed and so not listed,
        // which leaves offer 1 as the only row.
        click(R.id.roulax_discovery_task_reward, item(offers, 0))
        await { clickUrlOpened(1) }
        await { StubServer.requests("/track/notice/o1").isNotEmpty() }
        // Play now also stores the offer as a clicked task.
        val clicked = UnActionTaskDao(SdkCore.getInstance().database).getEffectiveUnActionTask()
        assertEquals(listOf("1"), clicked.map { it.campaignId })
        // installed and clicked offers are left out: nothing left
        pull(300f)
        await { view<View>(R.id.roulax_discovery_nodata).visibility == View.VISIBLE }
        // The refresh makes a second /sdk/v3 request, and both offers are now filtered out.
        assertEquals(2, StubServer.requests("/sdk/v3").size)
    }

    @Test
    fun taskDetailAndQADialogsOpen() {
        serveOffers(1, 2)
        // A global_available_time of 0 makes play now in the detail show the time-limit notice
        // before opening the offer.
        StubServer.setData("/v2/my_play_time", "demo_user", """{"code":0,"data":{"global_available_time":0}}""")
        openWall()
        awaitOffers(2)
        click(R.id.roulax_discovery_item_todetail, item(offers, 0))
        assertEquals("Offer 1", view<TextView>(R.id.roulax_task_detail_name).text)
        // The detail lists offer 1's two steps.
        assertEquals(2, list(R.id.roulax_task_detail_rv).adapter!!.itemCount)
        // the play time is used up: the time-limit notice first
        click(R.id.roulax_task_detail_layout_playnow)
        click(R.id.roulax_time_limit_confirm)
        await { clickUrlOpened(1) }
        click(R.id.roulax_task_detail_close)
        assertFalse(shown(R.id.roulax_task_detail_name))

        click(R.id.roulax_discovery_support)
        // The support page's question list has four items.
        assertEquals(4, list(R.id.roulax_question_rv_2).adapter!!.itemCount)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(shown(R.id.roulax_question_rv_2))
    }

    @Test
    fun recreatedWallShowsDiscoveryAgain() {
        serveOffers(1, 2)
        openWall()
        awaitOffers(2)
        wall.recreate()
        // After recreation the offers are shown again without any further action.
        awaitOffers(2)
        click(R.id.roulax_discovery_return)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadMoreTellsTheListOfEveryNewOffer() {
        serveOffers(1, 3, 4, 5, 6, 7, 8)
        openWall()
        awaitOffers(5)
        val inserted = mutableListOf<Pair<Int, Int>>()
        list(offers).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) {
                inserted += start to count
            }
        })
        pull(-300f)
        awaitOffers(7)
        // The two new offers arrive as one range insert at position 5, after the first five rows.
        assertEquals(listOf(5 to 2), inserted)
    }

    @Test
    fun questionRowsShowTheirOwnQuestionAndAnswerStateWhenRecycled() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val items = (1..12).map { QAItem("Q$it", "A$it") }
        // the question list: its question shown, the first tap opens the answer, a recycled row starts closed
        val answer = { row: View -> row.findViewById<View>(R.id.roulax_item_answer_container).visibility }
        // Twelve rows in a 150 px list, so scrolling has to recycle row views.
        var list = hosted(host, QuestionAnswerAdapter(host, items), 150)
        val first = list.getChildAt(0)
        // The first row shows its own question, Q1, exactly once.
        assertEquals(1, ArrayList<View>().also { first.findViewsWithText(it, "Q1", View.FIND_VIEWS_WITH_TEXT) }.size)
        click(R.id.roulax_item_question_container, first)
        assertEquals(View.VISIBLE, answer(first))
        var reused = false
        scrollDown(list) { position, row ->
            if (position == 0) return@scrollDown
            assertEquals(View.GONE, answer(row))
            // Only the first view, once recycled for another position, is opened and closed again.
            // This checks that it still toggles after reuse.
            if (row === first && !reused) {
                reused = true
                click(R.id.roulax_item_question_container, row)
                assertEquals(View.VISIBLE, answer(row))
                click(R.id.roulax_item_question_container, row)
            }
        }
        // Fails if the first row's view was never recycled during the scroll.
        assertTrue(reused)
        // the support dialog's list: a recycled row shows its own item's answer state
        list = hosted(host, QAAdapter(host, config(), "general").apply { setData(items) }, 150)
        // Clicking the whole first row expands that item.
        click(list.getChildAt(0))
        scrollDown(list) { position, row ->
            assertEquals(if (items[position].isExpanded()) View.VISIBLE else View.GONE, row.findViewById<View>(R.id.tv_item_ans).visibility)
        }
    }
}
