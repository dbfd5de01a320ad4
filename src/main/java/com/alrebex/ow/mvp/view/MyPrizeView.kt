/*
 * Callbacks of the My Prize screen driven by MyPrizePresenterImpl: the balance with its refresh
 * states, the in-app and phone prize lists, the record dialog, and a chain of dialogs for each
 * exchange.
 */
package com.alrebex.ow.mvp.view

import com.alrebex.ow.mvp.model.entity.InAppPrize
import com.alrebex.ow.mvp.model.entity.InAppPrizeRecord
import com.alrebex.ow.mvp.model.entity.PhonePrizeBean
import com.alrebex.ow.mvp.model.entity.PhonePrizeRecord

interface MyPrizeView {

    fun showLoading()

    fun dismissLoading()

    fun refreshRXP()

    /**
     * Called in place of a request when a balance refresh comes within 3 seconds of the last one.
     */
    fun refreshRXPIdling()

    /**
     * Stops the balance's refresh animation and shows [balance] (a negative one is not shown).
     */
    fun refreshRXPFinished(balance: Int)

    fun setInAppDataList(data: List<InAppPrize>)

    fun goneInAppList()

    fun setPhonePrizeDataList(data: List<PhonePrizeBean>)

    fun phonePrizeEmpty()

    fun showMyPrizeRecordDialog(data: List<InAppPrizeRecord>, phonePrizeRecordData: List<PhonePrizeRecord>)

    fun showInAppPrizeExchangeDialog(bean: InAppPrize)

    /**
     * Called after a successful in-app exchange, just before the submitted dialog.
     */
    fun closeInAppPrizeExchangeDialog()

    fun showInAppPrizeSubmittedDialog(bean: InAppPrize)

    fun toastExchangeFailed(msg: String)

    fun showPhonePrizeExchangeDialog(bean: PhonePrizeBean)

    /**
     * First of two phone confirmations; the presenter closes it before showing the second one,
     * once the number is valid.
     */
    fun showPhonePrizeNumberConfirmDialog(bean: PhonePrizeBean)

    fun closePhonePrizeNumberConfirmDialog()

    fun showPhonePrizeNumberSecConfirmDialog(bean: PhonePrizeBean)

    fun closePhonePrizeNumberSecConfirmDialog()

    fun showPhonePrizeSubmittedDialog(bean: PhonePrizeBean)

    /**
     * Shown while the first number dialog stays open, so the user can correct the number.
     */
    fun showPhonePrizeVerifyError(msg: String)
}
