/*
 * Hosts a splash ad for a bridge caller. It shows the app's icon and name, looks up the ad and the
 * bridge listener registered under the intent's "unit_id", and places the ad's view in a
 * container. Every outcome of the ad is passed to that listener, with the ad info turned into a
 * string. A failure or a dismissal also closes the activity.
 */
package com.alrebex.bridge

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.alrebex.RXError
import com.alrebex.open.R
import com.alrebex.out.RXAdInfo
import com.alrebex.out.splash.RXSplashEventListener
import com.alrebex.rcommonlib.utils.AppInfoUtil
import com.alrebex.rcommonlib.utils.RXLogUtil

internal class RXSplashBridgeActivity : Activity() {

    private var listener: RXBridgeSplashListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.roulax_activity_bridge_splash)
        findViewById<ImageView>(R.id.rx_bridge_splash_game_icon).setImageDrawable(AppInfoUtil.getAppIcon(this))
        findViewById<TextView>(R.id.rx_bridge_splash_game_name).text = AppInfoUtil.getAppName(this)
        val unitId = intent.getStringExtra("unit_id")
        // The listener is fetched before the unit id is checked, so that even an empty or missing
        // id can be reported back through it.
        listener = RXSDKBridge.getSplashListener(unitId)
        if (unitId.isNullOrEmpty()) {
            RXLogUtil.d("Bridge Splash unit_id isEmpty")
            // No unit id exists here, so the failure carries ad info built from "unknown".
            listener?.onShowFailure(RXAdInfo("unknown").getAdInfoString(),
                RXError.EMPTY_UNIT_ID.msg)
            finish()
            return
        }
        val splashAd = RXSDKBridge.getSplashAd(unitId)
        if (splashAd == null) {
            RXLogUtil.d("Bridge RXSplashAd is null")
            listener?.onShowFailure(RXAdInfo(unitId).getAdInfoString(),
                "Bridge RXSplashAd is null")
            finish()
            return
        }
        // The listener is attached before the view is requested, so the ad's events are routed
        // through eventListener below.
        splashAd.eventListener = eventListener
        val view = splashAd.getSplashView(this)
        if (view != null) {
            val container = findViewById<FrameLayout>(R.id.rx_bridge_splash_container)
            container.addView(view)
        } else {
            RXLogUtil.d("Bridge Splash view isEmpty")
            listener?.onShowFailure(RXAdInfo(unitId).getAdInfoString(),
                "Bridge Splash view is null")
            finish()
        }
    }

    /**
     * This is a property initializer, so it exists from construction and is ready before onCreate
     * assigns it. Success and click leave the activity open, while failure and dismiss end it.
     */
    private val eventListener = object : RXSplashEventListener {
        override fun onShowSuccess(adInfo: RXAdInfo) {
            RXLogUtil.d("Bridge Splash onShowSuccess")
            listener?.onShowSuccess(adInfo.getAdInfoString())
        }

        override fun onShowFailure(adInfo: RXAdInfo, error: RXError) {
            RXLogUtil.d("Bridge Splash onShowFailure==>$error")
            listener?.onShowFailure(adInfo.getAdInfoString(), error.msg)
            finish()
        }

        override fun onClick(adInfo: RXAdInfo) {
            RXLogUtil.d("Bridge Splash onClick")
            listener?.onClick(adInfo.getAdInfoString())
        }

        override fun onDismiss(adInfo: RXAdInfo) {
            RXLogUtil.d("Bridge Splash onDismiss")
            listener?.onDismiss(adInfo.getAdInfoString())
            finish()
        }
    }
}
