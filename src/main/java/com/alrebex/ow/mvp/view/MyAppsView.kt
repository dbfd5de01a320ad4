package com.alrebex.ow.mvp.view

import com.alrebex.ow.mvp.model.entity.OnGoingBean

interface MyAppsView {

    /**
     * Only offers with offerStatus 1; an empty list goes to showOnGoingFragmentNoData instead.
     */
    fun showOnGoingFragmentList(pResultList: List<OnGoingBean>)

    fun showOnGoingFragmentNoData()

    /**
     * Offers with any other offerStatus.
     */
    fun showCompletedFragmentList(pResultList: List<OnGoingBean>)

    fun showCompletedFragmentNoData()

    fun showLoadingDialog()

    fun dismissLoadingDialog()

    /**
     * [count]: the reward the event tasks of [pBean] just finished brought.
     */
    fun showEventFinishedNotification(pBean: OnGoingBean, count: Int)
}
