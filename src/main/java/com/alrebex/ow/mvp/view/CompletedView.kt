package com.alrebex.ow.mvp.view

import com.alrebex.ow.mvp.model.entity.OnGoingBean

/**
 * The completed list of My Apps.
 */
interface CompletedView {

    fun showLoadingDialog()

    fun hideLoadingDialog()

    fun onNoData()

    /**
     * MyAppsPresenter sends the offers whose offerStatus isn't 1.
     */
    fun onCompletedListLoaded(pList: List<OnGoingBean>)
}
