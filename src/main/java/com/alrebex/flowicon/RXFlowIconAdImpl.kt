package com.alrebex.flowicon

import android.app.Activity
import com.alrebex.cache.database.entity.OfferFlowIcon
import com.alrebex.cache.database.entity.Setting
import com.alrebex.flowicon.manager.FlowIconManager
import com.alrebex.out.flowicon.FlowConfig
import com.alrebex.out.flowicon.RXFlowIconAd
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * The flow icon ad handed to the app. Its calls may come from any thread (the Unity bridge
 * calls them directly): they move to the main thread before touching the views.
 */
internal class RXFlowIconAdImpl(
    offer: OfferFlowIcon,
    setting: Setting,
    templateId: Int,
) : RXFlowIconAd {

    /**
     * Created at once, but no view is built until show.
     */
    private val manager = FlowIconManager(offer, setting, templateId)

    @Volatile
    private var config: FlowConfig? = null

    override fun setFlowConfig(config: FlowConfig) {
        // Takes effect on the next show; the volatile field lets a call from another thread see
        // it.
        this.config = config
    }

    override fun show(activity: Activity) {
        // Read once on the calling thread; without a config, the builder's defaults apply.
        val flowConfig = config ?: FlowConfig.Builder().build()
        TimerUtil.runOnMainThread {
            manager.show(activity, flowConfig)
        }
    }

    override fun hide() {
        TimerUtil.runOnMainThread {
            manager.hide()
        }
    }

    override fun dismiss() {
        TimerUtil.runOnMainThread {
            manager.dismiss()
        }
    }
}
