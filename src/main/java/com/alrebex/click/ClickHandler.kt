/*
 * Opens an ad offer's click target after pinging its notice urls when the offer is an OfferBase.
 * Jump type 3 starts RXBrowserActivity with the url, unit id and the offer's unique id as extras,
 * and any other type hands the url to an ACTION_VIEW intent. A browser listener, when given, is
 * put into InteractiveAdRegistry.listenerMap under that same unique id. The second overload picks
 * the current activity or the SDK's context and wraps an RXGameListener into such a listener,
 * posting its calls to the main thread.
 */
package com.alrebex.click

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.alrebex.SdkCore
import com.alrebex.cache.database.entity.OfferBase
import com.alrebex.click.bean.AdOffer
import com.alrebex.core.interactivead.InteractiveAdRegistry
import com.alrebex.core.interactivead.activity.RXBrowserActivity
import com.alrebex.core.interactivead.listener.WebBrowserListener
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXGameListener
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.RXLogUtil

object ClickHandler {

    /**
     * Jump type of the offers opened in the SDK's own page.
     */
    const val JUMP_TYPE_IN_APP = 3

    /**
     * Opens the offer's click url as its jump type says and pings its notice urls.
     */
    fun click(context: Context, offer: AdOffer, listener: WebBrowserListener? = null) {
        val adInfo = offer.getAdInfo()
        val url = adInfo.getClickJumpUrl()
        // Notice urls are pinged before the url check, so an offer with an empty click url still
        // has them pinged.
        if (offer is OfferBase) {
            HttpClient.pingAll(offer.noticeUrl)
        }
        if (url.isEmpty()) {
            RXLogUtil.d("offer ${adInfo.getOfferId()} has no click url")
            return
        }
        // Example: jump type 3 opens the url inside RXBrowserActivity; any other value, such as 1,
        // sends an ACTION_VIEW intent to whatever app handles the url.
        val intent = if (adInfo.getClickJumpType() == JUMP_TYPE_IN_APP) {
            val uniqueId = adInfo.getUniqueId()
            // The map is shared and keyed by unique id, so a second click with the same id
            // replaces the earlier listener.
            if (listener != null) {
                InteractiveAdRegistry.listenerMap[uniqueId] = listener
            }
            Intent(context, RXBrowserActivity::class.java).apply {
                putExtra(RXBrowserActivity.PARAM_URL_KEY, url)
                // An offer that is not an OfferBase has no unit id here, so an empty string is
                // sent.
                putExtra(RXBrowserActivity.UNIT_ID_KEY, (offer as? OfferBase)?.unitId ?: "")
                putExtra(RXBrowserActivity.UNIQUELY_ID_KEY, uniqueId)
            }
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        // Starting an activity from a non-activity context, such as the SDK context the second
        // overload may pass, requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            RXLogUtil.e("no activity opens $url: $e")
        }
    }

    /**
     * [click] from the current activity (else the SDK's context); [gameListener] hears of the game the SDK's page
     * shows for [adInfo], on the main thread.
     */
    fun click(offer: AdOffer, adInfo: RXAdInfo, gameListener: RXGameListener?) {
        // When no activity is current, the SDK context is used and the NEW_TASK flag is added by
        // the first overload.
        val context = SdkCore.getInstance().getCurrentActivity() ?: SdkCore.getInstance().getContext()
        // A null gameListener passes no browser listener, so nothing is put into the registry map.
        click(context, offer, gameListener?.let { listener ->
            object : WebBrowserListener {
                // Only the show and click events are forwarded; the other listener methods keep
                // their empty default bodies.
                override fun onInteractiveShowSuccess() = TimerUtil.runOnMainThread { listener.onGameShow(adInfo) }

                override fun onClickInteractive() = TimerUtil.runOnMainThread { listener.onGameStart(adInfo) }
            }
        })
    }
}
