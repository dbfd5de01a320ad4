/*
 * Callbacks a discovery list screen implements: replacing or appending offers, a mask layer, play
 * and time-limit handling for an item, a task detail view, the loading state and three ways of
 * reporting nothing new.
 */
package com.alrebex.ow.mvp.view

import android.content.Context
import com.alrebex.ow.mvp.model.entity.DiscoveryItem

interface DiscoveryView {

    fun setOfferList(data: MutableList<DiscoveryItem>)

    fun addMoreOfferList(data: MutableList<DiscoveryItem>)

    fun addMaskView()

    fun removeMaskView()

    /**
     * Opens [item]; [type] 1: from the list's play button, 2: from the task detail dialog.
     */
    fun handlePlayNow(type: Int, index: Int, item: DiscoveryItem)

    fun showTimeLimitDialog(context: Context, type: Int, index: Int, item: DiscoveryItem)

    fun showTaskDetail(position: Int, discoveryItem: DiscoveryItem)

    fun showLoading()

    fun hideLoading()

    fun noNeedRefresh()

    fun noData()

    fun noMoreData()
}
