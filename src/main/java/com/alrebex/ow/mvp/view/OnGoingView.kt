/*
 * Callbacks of the ongoing list of My Apps. OnGoingPresenter uses the risk notice and the
 * time-limit dialog, the latter for a locked card.
 */
package com.alrebex.ow.mvp.view

import com.alrebex.ow.mvp.model.entity.OnGoingBean

interface OnGoingView {

    fun showLoadingDialog()

    fun hideLoadingDialog()

    fun onNoData()

    fun onOnGoingListLoaded(pList: List<OnGoingBean>)

    fun showRiskLimitContent()

    fun showTimeLimitDialog(position: Int, item: OnGoingBean)
}
