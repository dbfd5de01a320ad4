package com.alrebex.ow.mvp.presenter

import android.content.Context
import com.alrebex.ow.core.bean.UnActionTask
import com.alrebex.ow.mvp.model.entity.DiscoveryItem

/**
 * Presenter of the Discovery list; V is its view type.
 */
interface DiscoveryPresenter<V> {

    /** Loads the offer list again and shows its first page. */
    fun loadOfferList(context: Context)

    /** Shows the next page. */
    fun loadMoreOfferList(context: Context)

    /** [task]'s offer has been installed: it leaves the list. */
    fun updateUnActionTask(data: MutableList<DiscoveryItem>, task: UnActionTask)

    /**
     * Tracks the tap; requestPlayNow decides what happens next.
     */
    fun onPlayNowClick(index: Int, item: DiscoveryItem)

    /** Play now from the list ([type] 1) or the task detail ([type] 2): the time-limit notice first, if due. */
    fun requestPlayNow(context: Context, type: Int, index: Int, item: DiscoveryItem)

    /** Opens [item]'s click URL and remembers the click; [callback] gets 1 when it opened. */
    fun openOffer(context: Context, jumpType: Int, item: DiscoveryItem, index: Int, callback: (Int) -> Unit)

    fun onOfferOpened(item: DiscoveryItem)

    /**
     * Also pings the item's impression URL on each exposure.
     */
    fun onItemExposed(position: Int, item: DiscoveryItem)

    fun onShowTaskDetail(position: Int, item: DiscoveryItem)

    fun onTimeLimitDialogShown(index: Int, item: DiscoveryItem)

    fun onTimeLimitConfirmed(index: Int, item: DiscoveryItem)

    fun onPageShown()

    /**
     * noImpressionResult is tracked as "no_impression".
     */
    fun onReturn(noImpressionResult: Int)
}
