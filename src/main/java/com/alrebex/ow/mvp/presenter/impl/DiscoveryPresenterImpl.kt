/*
 * loadOfferList fetches and filters the offers in TimerUtil.execute and hands the result to
 * TimerUtil.post, where offers and shownCount are replaced and the first page goes to the view.
 * loadMoreOfferList then slices further pages from that same list without a new request, and
 * updateUnActionTask keeps offers, shownCount and the view's data in step when an offer is
 * installed. openOffer stores the click and pings the notice URL before opening the click URL. The
 * other callbacks forward events to OWTracker with the offer's ids and a one-based card position.
 */
package com.alrebex.ow.mvp.presenter.impl

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.alrebex.SdkCore
import com.alrebex.click.ClickHandler
import com.alrebex.core.interactivead.activity.RXBrowserActivity
import com.alrebex.net.HttpClient
import com.alrebex.ow.core.bean.UnActionTask
import com.alrebex.ow.core.cache.dao.DiscoveryFilterUsageStatsDao
import com.alrebex.ow.core.cache.dao.UnActionTaskDao
import com.alrebex.ow.core.manager.CountdownConfig
import com.alrebex.ow.core.manager.OWManager
import com.alrebex.ow.core.pack.PackManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.DiscoveryItem
import com.alrebex.ow.mvp.presenter.DiscoveryPresenter
import com.alrebex.ow.mvp.view.DiscoveryView
import com.alrebex.ow.track.OWTracker
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * The Discovery list: the unit's offers of the offer-wall ad endpoint, less the offers installed or
 * clicked already. The server answers the whole list; it is shown [PAGE_SIZE] offers at a time.
 */
class DiscoveryPresenterImpl(
    private val view: DiscoveryView,
    private val config: OWConfig
) : DiscoveryPresenter<DiscoveryView> {

    companion object {
        /**
         * Offers per page: the first page and each further page hold at most five.
         */
        const val PAGE_SIZE = 5
    }

    // main thread only
    private val offers = mutableListOf<DiscoveryItem>()
    /**
     * How many offers the view has been given so far; it is where the next page starts and stays
     * at most offers.size, including after a removal.
     */
    private var shownCount = 0
    /**
     * Set while a full load is in flight so a second refresh or a load-more does not act on the
     * list while it is being replaced.
     */
    private var loading = false

    override fun loadOfferList(context: Context) {
        // A refresh during a load only stops the view's spinner; the running load still delivers
        // its list.
        if (loading) {
            view.hideLoading()
            view.noNeedRefresh()
            return
        }
        loading = true
        val appContext = context.applicationContext
        // The request and the database reads run inside TimerUtil.execute; offers, shownCount and
        // loading change only inside TimerUtil.post.
        TimerUtil.execute {
            val list = requestOffers(appContext)
            TimerUtil.post {
                loading = false
                offers.clear()
                offers.addAll(list)
                // With 12 offers the first page shows 5 and shownCount becomes 5; with 3 offers it
                // shows all 3.
                shownCount = minOf(PAGE_SIZE, offers.size)
                if (offers.isEmpty()) {
                    view.noData()
                } else {
                    // A copy of the slice is passed, so later changes to offers do not reach the
                    // view's list through a subList view.
                    view.setOfferList(offers.subList(0, shownCount).toMutableList())
                }
            }
        }
    }

    override fun loadMoreOfferList(context: Context) {
        if (loading) {
            view.noNeedRefresh()
            return
        }
        // Once every offer has been handed out, for example 12 offers after pages of 5, 5 and 2,
        // the view is told there is no more.
        if (shownCount >= offers.size) {
            view.noMoreData()
            return
        }
        // With 12 offers and shownCount 10 the page is offers 10 and 11, and shownCount becomes
        // 12.
        val end = minOf(shownCount + PAGE_SIZE, offers.size)
        val page = offers.subList(shownCount, end).toMutableList()
        shownCount = end
        view.addMoreOfferList(page)
    }

    override fun updateUnActionTask(data: MutableList<DiscoveryItem>, task: UnActionTask) {
        // The offer leaves the full list too, so it does not come back on a later page.
        val index = offers.indexOfFirst { it.campaignId == task.campaignId }
        if (index >= 0) {
            offers.removeAt(index)
            // Only a removal before shownCount moves the boundary: with shownCount 5 and the offer
            // at index 2, shownCount becomes 4, so the next page still starts with the offer that
            // was at index 5.
            if (index < shownCount) shownCount--
        }
        // The view is updated only if its own data held the offer; a list left empty shows the
        // no-data state.
        if (data.removeAll { it.campaignId == task.campaignId }) {
            if (data.isEmpty()) view.noData() else view.setOfferList(data)
        }
    }

    override fun onPlayNowClick(index: Int, item: DiscoveryItem) {
        track("ow_hp_task_button_click", index, item)
    }

    override fun requestPlayNow(context: Context, type: Int, index: Int, item: DiscoveryItem) {
        // When the global time check allows play the view goes straight on; otherwise it shows the
        // time-limit notice first with the same arguments.
        if (CountdownConfig.isGlobalTimeAllowed()) {
            view.handlePlayNow(type, index, item)
        } else {
            view.showTimeLimitDialog(context, type, index, item)
        }
    }

    override fun openOffer(
        context: Context,
        jumpType: Int,
        item: DiscoveryItem,
        index: Int,
        callback: (Int) -> Unit
    ) {
        TimerUtil.execute {
            // The click is stored as an UnActionTask, the kind requestOffers reads to leave offers
            // out of the list.
            val task = UnActionTask().parseFromDiscoveryItem(item).apply { unitId = config.unitId ?: "" }
            UnActionTaskDao(SdkCore.getInstance().database).addOrUpdateUnActionTask(task)
            HttpClient.pingAll(item.noticeUrl)
            TimerUtil.post {
                PackManager.refresh()
                // The callback gets the result of open: 1 when an activity started, 0 for an empty
                // URL or when no activity handles the intent.
                callback(open(context, jumpType, item.clickUrl))
            }
        }
    }

    override fun onOfferOpened(item: DiscoveryItem) {
        // The position is looked up in offers when the event happens; an offer no longer in the
        // list gives indexOf -1 and so reports card_id 0.
        track("ow_hp_offer_open", offers.indexOf(item), item)
    }

    override fun onItemExposed(position: Int, item: DiscoveryItem) {
        // Each call pings the impression URL as well as tracking, so an item exposed twice is
        // pinged twice.
        HttpClient.pingAll(item.impressionUrl)
        track("ow_hp_task_impression", position, item)
    }

    override fun onShowTaskDetail(position: Int, item: DiscoveryItem) {
        track("ow_hp_task_dt_impression", position, item)
    }

    override fun onTimeLimitDialogShown(index: Int, item: DiscoveryItem) {
        track("ow_hp_limittime_impression", index, item)
    }

    override fun onTimeLimitConfirmed(index: Int, item: DiscoveryItem) {
        track("ow_hp_limittime_click", index, item)
    }

    override fun onPageShown() {
        OWTracker.track("ow_hp_impression", config.unitId, config.resourceId)
    }

    override fun onReturn(noImpressionResult: Int) {
        OWTracker.track(
            "ow_hp_return_click", config.unitId, config.resourceId,
            mutableMapOf("no_impression" to noImpressionResult)
        )
    }

    private fun requestOffers(context: Context): List<DiscoveryItem> {
        // config.unitId may be null; an empty string is sent then.
        val array = OWManager.requestOffers(config.unitId ?: "").offers
        val db = SdkCore.getInstance().database
        // Campaign ids to leave out: those of the stored UnActionTasks and those of the rows the
        // DAO's getUsageStatsWithin24Hours returns.
        val done = HashSet<String>()
        UnActionTaskDao(db).getEffectiveUnActionTask().mapTo(done) { it.campaignId }
        DiscoveryFilterUsageStatsDao(db).getUsageStatsWithin24Hours().mapTo(done) { it.campaignId }
        // Entries that are not objects are dropped before parsing; an offer stays only if its id
        // is not in done and its package is not installed.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            .map { DiscoveryItem.parseFromJson(it) }
            .filter { it.campaignId !in done && !isInstalled(context, it.packageName) }
    }

    private fun isInstalled(context: Context, packageName: String): Boolean {
        // An offer without a package name is never treated as installed, so only its id can filter
        // it out.
        if (packageName.isEmpty()) return false
        return try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed or
            // not visible to this app, which maps to false.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    // 1 when the click URL opened (in the SDK's page for the in-app jump type, else in the browser)
    private fun open(context: Context, jumpType: Int, url: String): Int {
        if (url.isEmpty()) return 0
        // The in-app jump type opens RXBrowserActivity with the URL and unit id; any other type
        // hands the URL to the activity that handles ACTION_VIEW.
        val intent = if (jumpType == ClickHandler.JUMP_TYPE_IN_APP) {
            Intent(context, RXBrowserActivity::class.java)
                .putExtra(RXBrowserActivity.PARAM_URL_KEY, url)
                .putExtra(RXBrowserActivity.UNIT_ID_KEY, config.unitId ?: "")
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        if (context !is Activity) {
            // Starting an activity from a context that is not an Activity, such as the application
            // context, needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Only ActivityNotFoundException is caught and mapped to 0.
        return try {
            context.startActivity(intent)
            1
        } catch (e: ActivityNotFoundException) {
            0
        }
    }

    private fun track(event: String, position: Int, item: DiscoveryItem) {
        // card_id is the position plus one, so the first card reports 1; tasktype carries the
        // offer's task_type.
        OWTracker.track(
            event, config.unitId, config.resourceId, mutableMapOf(
                "task_id" to item.taskId,
                "offer_id" to item.campaignId,
                "card_id" to position + 1,
                "tasktype" to item.taskType
            )
        )
    }
}
