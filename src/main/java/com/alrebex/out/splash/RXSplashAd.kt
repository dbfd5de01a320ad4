/*
 * A loaded splash: a settable event listener, isReady, and getSplashView, which returns a View or
 * null for an Activity.
 */
package com.alrebex.out.splash

import android.app.Activity
import android.view.View

interface RXSplashAd {

    var eventListener: RXSplashEventListener?

    fun isReady(): Boolean

    fun getSplashView(activity: Activity): View?
}
