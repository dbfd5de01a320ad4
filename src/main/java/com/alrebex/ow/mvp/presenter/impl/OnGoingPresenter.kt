/*
 * Handles taps, expand toggles and impressions on ongoing cards. Each event is tracked with the
 * offer id, a 1-based card number and the task type. The play check tests risk control before the
 * time lock, so a risk-limited offer never shows the time-limit dialog.
 */
package com.alrebex.ow.mvp.presenter.impl

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.alrebex.ow.core.usage.UsageManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.OnGoingBean
import com.alrebex.ow.mvp.view.OnGoingView
import com.alrebex.ow.mvp.view.fragment.adapter.OnGoingAdapter
import com.alrebex.ow.track.OWTracker

/**
 * The ongoing list of My Apps: a card's play button launches the offer's app (its click URL when the
 * app is gone), unless the offer is under risk control or its play time is locked.
 */
class OnGoingPresenter(private val view: OnGoingView, private val config: OWConfig) {

    /**
     * clickValue is passed to launch as the package name to open.
     */
    fun onItemClick(context: Context, clickValue: String, position: Int, item: OnGoingBean) {
        track("ow_ma_task_button_click", item, position)
        when {
            item.riskLimited -> view.showRiskLimitContent()
            // MyAppsPresenter sets 0 when the global play time is used up, which locks every card.
            item.remainingTime <= 0L -> view.showTimeLimitDialog(position, item)
            else -> launch(context, clickValue, item)
        }
    }

    fun onItemAction(item: OnGoingBean, position: Int, action: OnGoingAdapter.ItemAction) {
        // Only EXPAND and COLLAPSE change the card and are tracked; any other action returns
        // untracked. MyAppsPresenter carries isExpanded across reloads.
        when (action) {
            OnGoingAdapter.ItemAction.EXPAND -> item.isExpanded = true
            OnGoingAdapter.ItemAction.COLLAPSE -> item.isExpanded = false
            else -> return
        }
        track("ow_ma_task_expand_click", item, position)
    }

    fun onItemCompleteExposure(item: OnGoingBean, position: Int) {
        track("ow_ma_task_impression", item, position)
    }

    fun onTaskTimeLock(item: OnGoingBean, position: Int) {
        view.showTimeLimitDialog(position, item)
    }

    fun onTimeLimitShown(item: OnGoingBean, position: Int) {
        track("ow_ma_limittime_impression", item, position)
    }

    fun onTimeLimitConfirmed(item: OnGoingBean, position: Int) {
        track("ow_ma_limittime_click", item, position)
    }

    private fun launch(context: Context, packageName: String, item: OnGoingBean) {
        // Prefers the installed app's launch intent, then the click URL as a VIEW intent. With
        // neither, the tap does nothing.
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            ?: item.clickUrl.takeIf { it.isNotEmpty() }?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: return
        // Starting an activity from a non-Activity context requires NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
            // Usage is checked only after startActivity returned without throwing.
            UsageManager.checkUsage()
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun track(event: String, item: OnGoingBean, position: Int) {
        OWTracker.track(
            event, config.unitId, config.resourceId,
            mutableMapOf("offer_id" to item.offerId, "card_id" to position + 1, "tasktype" to item.type)
        )
    }
}
