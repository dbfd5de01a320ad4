package com.alrebex.ow.mvp.presenter

import com.alrebex.ow.mvp.model.entity.InAppPrize
import com.alrebex.ow.mvp.model.entity.PhonePrizeBean

/**
 * Presenter of the prize page. A phone top-up goes onPhonePrizeExchange, then
 * onPhoneNumberConfirmed, then onPhoneNumberSecConfirmed.
 */
interface MyPrizePresenter<V> {

    /** The balance and the prizes. */
    fun loadContent()

    fun refreshBalance()

    fun onNavigateToThis()

    fun onRecordClicked()

    fun onRecordDialogClosed()

    fun onInAppPrizeClicked()

    fun onInAppPrizeExposed(prize: InAppPrize)

    fun onInAppPrizeExchange(prize: InAppPrize)

    fun onInAppExchangeDismissed()

    fun onInAppCheckPrize()

    fun onInAppSubmittedClosed()

    fun onPhonePrizeClicked(bean: PhonePrizeBean)

    fun onPhonePrizeExposed(bean: PhonePrizeBean)

    /** Exchange confirmed: the number is entered next. */
    fun onPhonePrizeExchange(bean: PhonePrizeBean)

    fun onPhoneNumberConfirmed(bean: PhonePrizeBean, phoneNumber: String)

    /** The number confirmed a second time: the top-up goes to the server. */
    fun onPhoneNumberSecConfirmed(bean: PhonePrizeBean)
}
