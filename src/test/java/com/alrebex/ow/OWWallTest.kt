/*
 * Tests the offer wall's state that depends on the user. Setting a user id keeps it beyond memory,
 * fetches the user's task list from /v3/my_task_list and play time from /v2/my_play_time, and
 * fills UsageRecordStore with one record per package. The reward listener follows the server's
 * total_reward. The class also covers BusManager channels and usage tracking, in which
 * UsageObserverService and UsageManager read system usage events for a clicked, installed offer
 * and report a finished step to /v2/report_task_step.
 */
package com.alrebex.ow

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.alrebex.Events
import com.alrebex.SdkCore
import com.alrebex.SdkTestBase
import com.alrebex.ow.api.RXWallApi
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.bus.BusManager
import com.alrebex.ow.bus.BusObserver
import com.alrebex.ow.core.bean.UnActionTask
import com.alrebex.ow.core.cache.dao.UnActionTaskDao
import com.alrebex.ow.core.usage.UsageManager
import com.alrebex.ow.core.usage.loader.UsageRecordStore
import com.alrebex.ow.core.usage.service.UsageObserverService
import com.alrebex.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class OWWallTest : SdkTestBase() {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Package names of all stored usage records, sorted so that the comparison does not depend on
     * storage order.
     */
    private fun records() = UsageRecordStore().getAll().map { it.packageName }.sorted()

    /**
     * A task-list response with the given total_reward and no tasks.
     */
    private fun taskList(totalReward: Int) =
        """{"code":0,"msg":"ok","data":{"total_reward":$totalReward,"list":[]}}"""

    @Test
    fun settingTheUserIdStoresItAndLoadsTheUsersOngoingTasks() {
        initSdk()
        RXWallApi.setUserId("demo_user")
        forgetCachedUserId()
        // The id is still returned after the in-memory copy is cleared, so it was stored elsewhere
        // too.
        assertEquals("demo_user", RXWallImpl.getInstance().userId)
        await { records().size == 2 }
        assertEquals(listOf("com.example.owpuzzle", "com.example.owquest"), records())
        // The stub's task list gives two packages, and owpuzzle starts at finished step 1.
        assertEquals(1, UsageRecordStore().get("com.example.owpuzzle")!!.finishedStep)
        await { StubServer.requests("/v2/my_play_time").isNotEmpty() }
        assertEquals("demo_user", StubServer.requests("/v3/my_task_list")[0].param("user_id"))
    }

    @Test
    fun theRewardFollowsTheServersTotal() {
        initSdk()
        val e = Events()
        RXWallApi.setOfferWallRewardListener(e.of())
        RXWallApi.setUserId("demo_user")
        await { e.calls.isNotEmpty() }
        // The callback carries the user id and the server's total as a Long.
        assertEquals(listOf("demo_user", 30L), e.args("onRewardChanged"))
        assertEquals(30L, RXWallApi.userRewarded)
        StubServer.setData("/v3/my_task_list", "demo_user", taskList(45))
        // Setting the same user again refetches the task list, and the new total 45 gives a second
        // callback.
        RXWallApi.setUserId("demo_user")
        await { e.calls.size == 2 }
        assertEquals(listOf("demo_user", 45L), e.calls[1].second)
        assertEquals(45L, RXWallApi.userRewarded)
        // the same total again: no call
        RXWallApi.setUserId("demo_user")
        await { StubServer.requests("/v3/my_task_list").size == 3 }
        // Waits for the third fetch, sleeps and then drains the main looper, so that a late
        // callback would have arrived before the count is checked.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, e.calls.size)
    }

    @Test
    fun anotherUserDoesNotInheritTheRecordsOrRewardOfThePreviousOne() {
        initSdk()
        RXWallApi.setUserId("demo_user")
        await { records().size == 2 && RXWallApi.userRewarded == 30L }
        RXWallApi.setUserId("other_user")
        // Checked right after setUserId with no wait: switching user clears records and reward at
        // once.
        assertEquals(emptyList<String>(), records())
        assertEquals(0L, RXWallApi.userRewarded)
    }

    @Test
    fun theBusHandsStickyObserversTheLastValueAndStopsAfterUnregister() {
        val key = "ow_test_key"
        BusManager.channel(key).post("first")
        // Both posts come before any observer is registered.
        BusManager.channel(key).post("last")
        val seen = ArrayList<String?>()
        val sticky = BusManager.channel(key)
        sticky.registerObserverStick(BusObserver<String> { seen.add(it) })
        val plain = BusManager.channel(key)
        plain.registerObserver(BusObserver<String> { seen.add("plain $it") })
        shadowOf(Looper.getMainLooper()).idle()
        // The sticky observer receives only the last earlier value. The plain observer, registered
        // later, receives none of the earlier posts.
        assertEquals(listOf("last"), seen)
        sticky.unregisterAll()
        // Posted from a background thread, the value is delivered on the main looper, so it
        // appears only after idle. Only the plain observer is still registered to see it.
        Thread { BusManager.channel(key).post("next") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("last", "plain next"), seen)
        // Removes the plain observer as well, so it does not outlive this test.
        plain.unregisterAll()
    }

    @Test
    fun anInstalledClickedOfferPlayedForItsMinutesIsReportedAsAFinishedStepOnce() {
        initSdk()
        val pkg = "com.example.owpuzzle201"
        val now = System.currentTimeMillis()
        // An offer clicked 5 minutes ago: step 1 needs 1 minute of play and step 2 needs 5.
        UnActionTaskDao(SdkCore.getInstance().database).addOrUpdateUnActionTask(
            UnActionTask(
                campaignId = "201", packageName = pkg, taskId = 5201, clickTime = now - 300_000,
                taskListString = """[{"step":1,"minutes":1,"reward":10},{"step":2,"minutes":5,"reward":20}]"""
            )
        )
        // Installing the package makes the clicked offer count as installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        // played 2 minutes, and in the foreground again since
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        usage.addEvent(pkg, now - 240_000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent(pkg, now - 120_000, UsageEvents.Event.ACTIVITY_PAUSED)
        // Resumed at -240 s and paused at -120 s gives 2 minutes of play, at least step 1's 1
        // minute. With the resume at -60 s still open, the total stays below step 2's 5 minutes,
        // so only step 1 is finished.
        usage.addEvent(pkg, now - 60_000, UsageEvents.Event.ACTIVITY_RESUMED)
        // the system binds the SDK's usage observer
        val service = Robolectric.setupService(UsageObserverService::class.java)
        // Any bindService call for UsageObserverService now receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, UsageObserverService::class.java), service.onBind(null)
        )
        RXWallApi.setUserId("demo_user")
        await { UsageManager.getUsageBean(pkg) != null }
        val looper = shadowOf(Looper.getMainLooper())
        // Advancing the clock 30 seconds lets the scheduled usage scan run.
        looper.idleFor(Duration.ofSeconds(30))
        await { UsageRecordStore().get(pkg)?.finishedStep == 1 }
        // single() asserts that exactly one step report was sent, carrying package, offer id, step
        // and user.
        val report = StubServer.requests("/v2/report_task_step").single()
        assertEquals(pkg, report.param("package_name"))
        assertEquals("201", report.param("offer_id"))
        assertEquals("1", report.param("step"))
        assertEquals("demo_user", report.param("user_id"))
        // still played: the next scans count on toward step 2, step 1 is not reported again
        Thread.sleep(20)
        looper.idleFor(Duration.ofSeconds(30))
        Thread.sleep(300)
        looper.idle()
        // After further scans the only step ever reported is still "1".
        assertEquals(listOf("1"), StubServer.requests("/v2/report_task_step").map { it.param("step") })
        // Stops the service set up for this test.
        service.onDestroy()
    }
}
