package com.alrebex.example

import android.os.Looper
import android.view.ViewGroup
import com.alrebex.RSDKInitializer
import com.alrebex.ow.mvp.RXWallActivity
import com.alrebex.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example host app under Robolectric against the stand-in server and prints what the
 * SDK did: `mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        // StubServer has to be running before init posts its settings request.
        StubServer.start()
        // Robolectric leaves activity windows hidden unless asked, and an ad counts only what is seen
        System.setProperty("robolectric.areWindowsMarkedVisible", "true")
        // Android creates the SDK's provider when the host app starts
        Robolectric.setupContentProvider(RSDKInitializer::class.java)
        val activity = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        // Idles the main looper until both the banner and the icon have arrived, for at most 5
        // seconds.
        runUntil { activity.bannerContainer.childCount > 0 && activity.wallIcon != null }
        activity.bannerContainer.getChildAt(0).performClick()
        // the offer-wall icon the screen shows next to the banner
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(1).performClick()
        // The condition is never true, so this idles the looper for the full 5 seconds and lets
        // the clicks' work finish.
        runUntil { false }
        // Drains every activity the app asked to start. nextStartedActivity returns null once none
        // are left, and that null ends the sequence.
        val started = generateSequence { shadowOf(activity.application).nextStartedActivity }.toList()
        started.forEach { println("[example] started: ${it.component?.className ?: it.dataString}") }
        check(started.any { it.component?.className == RXWallActivity::class.java.name }) { "the offer wall was not opened" }
        listOf("/ad/v1", "/sdk/v1", "/sdk/v3", "/track").forEach {
            println("[example] stand-in server got ${StubServer.requests(it).size} request(s) on $it")
        }
        StubServer.stop()
    }

    /**
     * Polls every 20 ms. Returns when done is true or after 5000 ms, whichever comes first, and
     * does not fail on timeout.
     */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
