package com.alrebex.ow.mvp

import androidx.fragment.app.FragmentActivity
import com.alrebex.ow.api.RXWallApi
import com.alrebex.ow.bus.BusManager
import com.alrebex.ow.bus.BusObserver
import com.alrebex.ow.mvp.view.fragment.CompletedFragment
import com.alrebex.ow.mvp.view.fragment.OnGoingFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** The wall and its pages across recreation and destruction. */
internal class WallScreensLifecycleTest : WallTestBase() {

    /**
     * Passes if nothing throws while finishing and destroying without config.
     */
    @Test
    fun pagesWithoutTheirConfigAreDestroyedCleanly() {
        initSdk()
        RXWallApi.setUserId("demo_user")
        // a wall started without its config closes itself
        val bare = Robolectric.buildActivity(RXWallActivity::class.java).setup()
        await { bare.get().isFinishing }
        // Destroying a wall that finished before its config arrived must not throw.
        bare.pause().stop().destroy()
        // the My Apps pages alike
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        host.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, OnGoingFragment()).add(android.R.id.content, CompletedFragment()).commitNow()
        host.pause().stop().destroy()
    }

    @Test
    fun aWallRecreatedDuringItsRiskCheckReInitsOnce() {
        openWall()
        // turned at once: the old wall's risk answer comes after it was destroyed
        wall.recreate()
        // a page asks for a re-init: only the live wall reloads its pages
        val reloads = ArrayList<Boolean>()
        val pages = BusManager.channel("pr")
        // Counts page reloads sent on the "pr" channel.
        pages.registerObserver(BusObserver<Boolean> { if (it != null) reloads.add(it) })
        BusManager.channel("rar").post(true)
        pages.unregisterAll()
        // Exactly one reload: the destroyed wall must not answer the re-init too.
        assertEquals(listOf(true), reloads)
    }
}
