package com.alrebex.ow.mvp

import androidx.fragment.app.FragmentActivity
import com.alrebex.ow.api.RXWallApi
import com.alrebex.ow.mvp.view.fragment.CompletedFragment
import com.alrebex.ow.mvp.view.fragment.OnGoingFragment
import org.junit.Test
import org.robolectric.Robolectric

/** The wall and its pages across recreation and destruction. */
internal class WallScreensLifecycleTest : WallTestBase() {

    @Test
    fun pagesWithoutTheirConfigAreDestroyedCleanly() {
        initSdk()
        RXWallApi.setUserId("demo_user")
        // a wall started without its config closes itself
        val bare = Robolectric.buildActivity(RXWallActivity::class.java).setup()
        await { bare.get().isFinishing }
        bare.pause().stop().destroy()
        // the My Apps pages alike
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        host.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, OnGoingFragment()).add(android.R.id.content, CompletedFragment()).commitNow()
        host.pause().stop().destroy()
    }
}
