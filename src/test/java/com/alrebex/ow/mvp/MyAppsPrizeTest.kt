/*
 * Drives the offer wall's My Apps and prize pages under Robolectric against StubServer responses.
 * Helpers inherited from WallTestBase open the wall, click views, find list rows and wait on
 * conditions. Each test arranges stub data, acts through clicks, then checks shown text, toasts,
 * started intents, listener calls recorded by Events and the requests StubServer logged. Several
 * tests swap a stub's response mid-test and step the main looper, so polling and countdowns run on
 * simulated time. One test binds the task list adapters directly to a bare activity instead of
 * opening the wall.
 */
package com.alrebex.ow.mvp

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alrebex.Events
import com.alrebex.open.R
import com.alrebex.ow.api.RXWallApi
import com.alrebex.ow.api.RXWallPrizeRewardListener
import com.alrebex.ow.bus.BusManager
import com.alrebex.ow.bus.BusObserver
import com.alrebex.ow.mvp.model.entity.EventTaskBean
import com.alrebex.ow.mvp.model.entity.TaskBean
import com.alrebex.ow.mvp.view.fragment.adapter.EventTaskListAdapter
import com.alrebex.ow.mvp.view.fragment.adapter.TimeTaskListAdapter
import com.alrebex.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

internal class MyAppsPrizeTest : WallTestBase() {

    /**
     * Reads a TextView's text as a String. Root defaults to the whole window of activity; passing
     * a list row limits the lookup to that row, which matters because every row reuses the same
     * view ids.
     */
    private fun text(id: Int, root: View = activity.window.decorView) = root.findViewById<TextView>(id).text.toString()

    /**
     * Opens the wall on its prize tab and waits until the balance reads 1200 RXP, the balance the
     * prize info stub file gives before any exchange.
     */
    private fun openPrize() {
        openWall()
        click(R.id.roulax_wall_nav_prize_active)
        await { text(R.id.roulax_myprize_balance_text) == "1200 RXP" }
    }

    /**
     * Opens the wall on My Apps and waits for two ongoing cards; tests that change
     * /v3/my_task_list or /v2/my_play_time set that stub data before calling it.
     */
    private fun openMyApps() {
        openWall()
        click(R.id.roulax_wall_nav_myapps_active)
        await { list(R.id.roulax_ongoing_rv).adapter!!.itemCount == 2 }
    }

    /**
     * Row view at position in the ongoing list, used as the root for per-card lookups and clicks.
     */
    private fun card(position: Int) = item(R.id.roulax_ongoing_rv, position)

    @Test
    fun myAppsListsOngoingAndCompletedTasks() {
        // Registers a MAIN/LAUNCHER activity for the demo package in the shadow package manager,
        // so a launch intent for the installed app can be resolved; the click on card 0 must start
        // exactly this component.
        val launcher = ComponentName("com.example.owpuzzle", "com.example.owpuzzle.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        openMyApps()
        // With the default stub data there are two ongoing cards and one completed card.
        await { list(R.id.roulax_completed_rv).adapter!!.itemCount == 1 }
        assertEquals("Demo Puzzle", text(R.id.roulax_ongoing_item_title, card(0)))
        // Card 0 shows its progress against its total (10 of 80), while card 1 shows only an upper
        // bound.
        assertEquals("10 / 80 Coins", text(R.id.roulax_ongoing_item_reward_text, card(0)))
        assertEquals("Up to 55 Coins", text(R.id.roulax_ongoing_item_reward_text, card(1)))
        click(R.id.roulax_ongoing_item_reward_per_min, card(0))
        assertEquals(launcher, startedIntent().component)
    }

    @Test
    fun myAppsCardsUnderTimeLockOrRiskControlShowTheirNotice() {
        // Two ongoing offers: 101 gets an available_time of 0 while the global budget is 3600, so
        // it is time-locked; 102 is listed under risk.r_ma.s_oid, so it is risk-controlled.
        StubServer.setData("/v3/my_task_list", "demo_user", """{"code":0,"data":{"risk":{"r_ma":{"s_oid":[102]}},"list":[
            {"offer_id":101,"status":1,"title":"A","package_name":"com.example.a"},
            {"offer_id":102,"status":1,"title":"B","package_name":"com.example.b","click_url":"{server}/track/click/b"}]}}""")
        StubServer.setData("/v2/my_play_time", "demo_user",
            """{"code":0,"data":{"global_available_time":3600,"tasks":[{"offer_id":101,"available_time":0}]}}""")
        openMyApps()
        // Tapping the lock on card 0 opens the time-limit dialog with its second content text;
        // confirm dismisses it before card 1 is tried.
        click(R.id.roulax_ongoing_item_big_lock, card(0))
        assertEquals(app.getString(R.string.roulax_owscreens_time_limit2_content), text(R.id.roulax_time_limit_content))
        click(R.id.roulax_time_limit_confirm)
        // Play on the risk-controlled card only toasts, and nothing is started.
        click(R.id.roulax_ongoing_item_reward_per_min, card(1))
        assertEquals(app.getString(R.string.roulax_risk_limit_playnow), ShadowToast.getTextOfLatestToast())
        assertNull(startedIntent())
    }

    @Test
    fun inAppPrizeExchangeReachesTheServer() {
        val e = Events()
        // Records calls to the prize reward listener, so onReward can be checked together with its
        // arguments.
        RXWallApi.setOfferWallPrizeRewardListener(e.of<RXWallPrizeRewardListener>())
        openPrize()
        click(item(R.id.roulax_myprize_inappprize_list, 0))
        assertEquals("100 Gems", text(R.id.roulax_inapp_prize_exchange_title))
        // refused by the server: its message, the dialog stays
        StubServer.setData("/prize/exchange", "demo_user", """{"code":7,"msg":"Out of stock"}""")
        click(R.id.roulax_inapp_prize_exchange_btn)
        await { ShadowToast.getTextOfLatestToast() == "Out of stock" }
        // The next attempt succeeds with order o1 and a new balance of 700.
        StubServer.setData("/prize/exchange", "demo_user", """{"code":0,"data":{"order_id":"o1","balance":700}}""")
        // not issued yet at the first check: checked again until it is
        val result = File("stubs/data/prize/exchange/result/demo_user.json").readText()
        StubServer.setData("/prize/exchange/result", "demo_user", result.replace("\"status\": 2", "\"status\": 1"))
        click(R.id.roulax_inapp_prize_exchange_btn)
        // The check screen shows once the exchange is accepted.
        await { shown(R.id.roulax_prize_check) }
        // Index 0 is the refused attempt; both attempts send prize p301.
        assertEquals("p301", StubServer.requests("/prize/exchange")[0].param("prize_id"))
        // Each await round moves the main looper 1 s, so the scheduled re-check can fire; more
        // than one result request shows the check repeats after an answer that is not issued.
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); StubServer.requests("/prize/exchange/result").size > 1 }
        // While the result stays unissued, the reward listener is not called.
        assertFalse("onReward" in e.names())
        StubServer.setData("/prize/exchange/result", "demo_user", result)
        // Once the stored result is served again, the next check issues the reward. onReward is
        // called once with the prize id, and the balance shows the 700 from the exchange response.
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); "onReward" in e.names() }
        assertEquals(listOf("p301"), e.args("onReward"))
        assertEquals("700 RXP", text(R.id.roulax_myprize_balance_text))
        // the balance is short of the next prize: no request, a toast
        click(R.id.roulax_prize_submitted_close)
        // The exchange button checks the balance before sending anything, so this attempt only
        // toasts.
        click(item(R.id.roulax_myprize_inappprize_list, 1))
        click(R.id.roulax_inapp_prize_exchange_btn)
        assertEquals(app.getString(R.string.roulax_prize_not_enough), ShadowToast.getTextOfLatestToast())
        // Counting only the exact path leaves the result checks out. The refused and the accepted
        // attempts make 2, so the third click sent nothing.
        assertEquals(2, StubServer.requests("/prize/exchange").count { it.path == "/prize/exchange" })
    }

    @Test
    fun phoneTopUpGoesThroughNumberEntryAndConfirmation() {
        openPrize()
        click(item(R.id.roulax_myprize_phone_list, 0))
        click(R.id.roulax_phone_prize_exchange_btn)
        val number = view<EditText>(R.id.roulax_phone_prize_number_edit)
        // A number containing a letter is refused with a toast, and the same entry field is reused
        // for the next try.
        number.setText("12a")
        click(R.id.roulax_phone_prize_number_edit_btn)
        assertEquals(app.getString(R.string.roulax_prize_phone_invalid), ShadowToast.getTextOfLatestToast())
        // Surrounding spaces are trimmed: the confirm text shows prefix +1 and 5550100, and the
        // entry field is no longer shown.
        number.setText(" 5550100 ")
        click(R.id.roulax_phone_prize_number_edit_btn)
        assertFalse(shown(R.id.roulax_phone_prize_number_edit))
        assertEquals("+1 5550100", text(R.id.roulax_phone_prize_number_confirm_text))
        click(R.id.roulax_phone_prize_number_confirm)
        await { shown(R.id.roulax_prize_submitted_desc) }
        // The request splits the number into prize_id c401, phone_prefix 1 and the bare
        // phone_number.
        val request = StubServer.requests("/call/exchange")[0]
        assertEquals(listOf("c401", "1", "5550100"), listOf("prize_id", "phone_prefix", "phone_number").map { request.param(it) })
        assertEquals(app.getString(R.string.roulax_prize_phoneprize_submitted), text(R.id.roulax_prize_submitted_desc))
        // The balance shown falls from 1200 to 100 RXP after the top-up.
        assertEquals("100 RXP", text(R.id.roulax_myprize_balance_text))
    }

    @Test
    fun recordsDialogListsPastExchanges() {
        openPrize()
        // The records dialog opens on the phone tab with one record of +600; switching to the
        // in-app tab shows two records.
        click(R.id.roulax_myprize_record_go)
        await { shown(R.id.roulax_myprize_record_vp) }
        assertEquals(1, list(R.id.roulax_phoneprize_record_list).adapter!!.itemCount)
        assertEquals("+600", text(R.id.roulax_myprize_record_item_value, item(R.id.roulax_phoneprize_record_list, 0)))
        click(R.id.roulax_prize_record_inappprize_navigation_text)
        assertEquals(2, list(R.id.roulax_myprize_record_list).adapter!!.itemCount)
    }

    @Test
    fun recycledTaskRowsShowTheirOwnTaskState() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // twelve steps, the first six done; three rows shown at a time
        val time = (1..12).map { TaskBean.parseFromJson(JSONObject().put("step", it).put("minutes", it), 6) }
        val events = (1..12).map { EventTaskBean.parseFromJson(JSONObject().put("title", "T$it").put("status", if (it <= 6) 1 else 0)) }
        // Both adapters run the same check. Scrolling through twelve rows with only a few visible
        // makes rows get rebound to other positions.
        listOf(TimeTaskListAdapter(host, config()).apply { setData(time) } to time.map { it.isCompleted },
            EventTaskListAdapter(host, config()).apply { setData(events) } to events.map { it.isCompleted }
        ).forEach { (adapter, done) ->
            scrollDown(hosted(host, adapter, 120)) { position, row ->
                val flags = row.findViewById<TextView>(R.id.roulax_task_item_title).paintFlags
                // Strike-through must match the task bound now, so a row reused from a done task
                // is cleared for an undone one. Changing the strike-through must not drop the
                // anti-alias flag.
                assertEquals(done[position], flags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
                assertTrue(flags and Paint.ANTI_ALIAS_FLAG != 0)
            }
        }
    }

    @Test
    fun reloadedPrizeListShowsARestockedPrizeAvailable() {
        openPrize()
        // Looked up on each call, since the reload may rebind row 2.
        val soldOut = { item(R.id.roulax_myprize_inappprize_list, 2).findViewById<View>(R.id.roulax_inapp_prize_item_soldout).visibility }
        assertEquals(View.VISIBLE, soldOut())
        // The prize info stub with stock 0 turned into 5 and every 1200 turned into 1300, so the
        // balance text shows when the reload has landed.
        StubServer.setData("/prize/info", "demo_user", File("stubs/data/prize/info/demo_user.json").readText()
            .replace("\"stock\": 0", "\"stock\": 5").replace("1200", "1300"))
        // the wall is set up again: its pages reload
        BusManager.channel("rar").post(true)
        // The new balance marks the finished reload; only after it is the sold-out badge checked.
        await { text(R.id.roulax_myprize_balance_text) == "1300 RXP" }
        assertEquals(View.GONE, soldOut())
    }

    @Test
    fun aRecreatedWallLeavesNoCountdownOfTheOldOneRunning() {
        // With no global play time and a countdown of 5, card 0 is locked.
        StubServer.setData("/v2/my_play_time", "demo_user", """{"code":0,"data":{"global_available_time":0,"countdown":5}}""")
        openMyApps()
        assertEquals(View.VISIBLE, card(0).findViewById<View>(R.id.roulax_ongoing_item_big_lock).visibility)
        val ended = mutableListOf<Boolean?>()
        // Records every value posted on cd_frl from now on.
        val channel = BusManager.channel("cd_frl").apply { registerObserver(BusObserver<Boolean> { ended += it }) }
        // play time is back when the wall is recreated: the new one counts nothing down
        StubServer.setData("/v2/my_play_time", "demo_user", """{"code":0,"data":{"global_available_time":3600}}""")
        wall.recreate()
        // Ten seconds of main-looper time pass while the observer is registered; no value may
        // reach cd_frl in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Leaves no observer on the channel for later tests.
        channel.unregisterAll()
        assertEquals(emptyList<Boolean?>(), ended)
    }
}
