/*
 * Wraps one stored native-icon offer for the host. The picture it hands out comes from
 * NativeIconLoader.iconOf. A click runs on the main thread: it pings the offer's notice and
 * impression URLs, then opens the offer wall with a config built from the offer as a native-icon
 * ad, then notifies the listener set through setRXOWNativeIconListener.
 */
package com.alrebex.ow.nativeicon

import com.alrebex.SdkCore
import com.alrebex.cache.database.entity.OfferOWNativeIcon
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.ow.nativeicon.RXOWNativeIcon
import com.alrebex.out.ow.nativeicon.RXOWNativeIconEventListener
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.core.manager.OWManager
import com.alrebex.ow.core.manager.OWUnitManager
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * The offer-wall native icon: the host draws [getIconResource]; [click] opens the offer wall (notice and
 * impression pings) and reports onAdShowSuccess.
 */
internal class OWNativeIcon(private val offer: OfferOWNativeIcon) : RXOWNativeIcon {

    /**
     * Null until the host sets one; until then, click still opens the wall but reports nothing.
     */
    private var listener: RXOWNativeIconEventListener? = null

    override fun getIconResource(): String {
        return NativeIconLoader.iconOf(offer)
    }

    override fun click() {
        TimerUtil.runOnMainThread {
            HttpClient.pingAll(offer.unitNoticeUrl)
            HttpClient.pingAll(offer.unitImpressionUrl)
            val core = SdkCore.getInstance()
            // Uses the current activity when there is one, else the application context.
            RXWallImpl.getInstance().startOfferWall(
                core.currentActivity ?: core.context,
                OWManager.createConfig(offer, OWUnitManager.AD_TYPE_NATIVE_ICON)
            )
            listener?.onAdShowSuccess(RXAdInfo(offer.unitId))
        }
    }

    override fun setRXOWNativeIconListener(listener: RXOWNativeIconEventListener) {
        this.listener = listener
    }
}
