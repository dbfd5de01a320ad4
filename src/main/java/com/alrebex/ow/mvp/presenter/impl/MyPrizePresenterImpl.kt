/*
 * Drives the My Prize screen: each server call runs on a TimerUtil worker through WallRequest, and
 * its result is applied on the main thread. The balance field is written only by setBalance, from
 * the info, refresh and exchange answers. Both exchange flows check that field locally before
 * sending any request. An in-app exchange goes straight to exchange and then polls its result. A
 * phone exchange first passes two dialogs, with the number validated and stored on the bean
 * between them, before the same exchange helper sends it.
 */
package com.alrebex.ow.mvp.presenter.impl

import android.os.SystemClock
import com.alrebex.Const
import com.alrebex.SdkCore
import com.alrebex.open.R
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.InAppPrize
import com.alrebex.ow.mvp.model.entity.InAppPrizeRecord
import com.alrebex.ow.mvp.model.entity.PhonePrizeBean
import com.alrebex.ow.mvp.model.entity.PhonePrizeRecord
import com.alrebex.ow.mvp.presenter.MyPrizePresenter
import com.alrebex.ow.mvp.view.MyPrizeView
import com.alrebex.ow.track.OWTracker
import com.alrebex.rcommonlib.tools.TimerUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * My Prize: the balance and prizes of /prize/info, in-app prize exchanges (/prize/exchange, then
 * /prize/exchange/result: RXWallPrizeRewardListener.onReward once issued), phone top-ups (/call/exchange,
 * the number entered and confirmed twice) and the records (/prize/exchange/log).
 */
class MyPrizePresenterImpl(
    private val view: MyPrizeView,
    private val config: OWConfig
) : MyPrizePresenter<MyPrizeView> {

    companion object {
        /** A balance refresh sooner than this after the last one only spins the icon. */
        private const val BALANCE_REFRESH_INTERVAL = 3000L

        /** Exchange status of /prize/exchange/result and the records: issued. */
        private const val STATUS_ISSUED = 2

        /** Exchange status: submitted, not issued yet; the result is checked again after this time. */
        private const val STATUS_SUBMITTED = 1
        /**
         * checkResult reschedules itself at this delay for as long as the status stays submitted;
         * any other status, or a failed request, ends the polling.
         */
        private const val RESULT_CHECK_INTERVAL = 5000L

        /**
         * Matched against the whole trimmed string: digits only, 5 to 15 of them, so a plus sign,
         * spaces or dashes fail.
         */
        private val PHONE_NUMBER = Regex("\\d{5,15}")
    }

    // main thread only
    private var balance = 0
    /**
     * elapsedRealtime of the last refresh that actually sent a request; 0 means none yet.
     * loadContent does not set it.
     */
    private var lastBalanceTime = 0L

    override fun loadContent() {
        view.showLoading()
        TimerUtil.execute {
            val data = WallRequest.data(WallRequest.post(Const.ApiUrls.RX_OW_MY_PRIZE_INFO, config))
            TimerUtil.post {
                view.dismissLoading()
                if (data != null) {
                    setBalance(data.optInt("balance"))
                }
                // When the request failed, data is null and both prize sections show their empty
                // state, while the balance keeps its last value.
                val inAppPrizes = parse(data?.optJSONArray("in_app_prizes")) { InAppPrize.parseFromJson(it) }
                if (inAppPrizes.isEmpty()) view.goneInAppList() else view.setInAppDataList(inAppPrizes)
                val phonePrizes = parse(data?.optJSONArray("phone_prizes")) { PhonePrizeBean.parseFromJson(it) }
                if (phonePrizes.isEmpty()) view.phonePrizeEmpty() else view.setPhonePrizeDataList(phonePrizes)
            }
        }
    }

    override fun refreshBalance() {
        val now = SystemClock.elapsedRealtime()
        // Refreshes at 10000 ms and then 12000 ms are 2000 ms apart, under 3000, so the second
        // only spins the icon; one at 13000 ms requests again.
        if (lastBalanceTime != 0L && now - lastBalanceTime < BALANCE_REFRESH_INTERVAL) {
            view.refreshRXPIdling()
            return
        }
        // Stamped before the request, so a refresh that fails still holds off the next one for the
        // interval.
        lastBalanceTime = now
        TimerUtil.execute {
            val data = WallRequest.data(WallRequest.post(Const.ApiUrls.RX_OW_MY_PRIZE_INFO, config))
            TimerUtil.post {
                // The view does not show a negative balance, so -1 stops the animation and keeps
                // the old number.
                if (data != null) setBalance(data.optInt("balance")) else view.refreshRXPFinished(-1)
            }
        }
    }

    override fun onNavigateToThis() {
        track("ow_prize_impression")
    }

    override fun onRecordClicked() {
        track("ow_prize_record_click")
        view.showLoading()
        TimerUtil.execute {
            val data = WallRequest.data(WallRequest.post(Const.ApiUrls.RX_OW_MY_PRIZE_RECORD, config))
            // Parsed on the worker thread. A failed request opens the dialog with two empty lists.
            val inAppRecords = parse(data?.optJSONArray("in_app")) { InAppPrizeRecord.parseFromJson(it) }
            val phoneRecords = parse(data?.optJSONArray("phone")) { PhonePrizeRecord.parseFromJson(it) }
            TimerUtil.post {
                view.dismissLoading()
                view.showMyPrizeRecordDialog(inAppRecords, phoneRecords)
            }
        }
    }

    override fun onRecordDialogClosed() {
        track("ow_prize_record_close")
    }

    override fun onInAppPrizeClicked() {
        track("ow_prize_inapp_click")
    }

    override fun onInAppPrizeExposed(prize: InAppPrize) {
        track("ow_prize_inapp_impression", mutableMapOf("prize_id" to prize.id))
    }

    override fun onInAppPrizeExchange(prize: InAppPrize) {
        track("ow_prize_inapp_exchange_click", mutableMapOf("prize_id" to prize.id))
        // Checked against the last known balance, e.g. a balance of 80 against a score of 100
        // toasts without a request; the server can still refuse an exchange that passes here.
        if (balance < prize.score) {
            view.toastExchangeFailed(getString(R.string.roulax_prize_not_enough))
            return
        }
        exchange(Const.ApiUrls.RX_OW_MY_PRIZE_EXCHANGE, "prize_id" to prize.id) { data ->
            view.closeInAppPrizeExchangeDialog()
            view.showInAppPrizeSubmittedDialog(prize)
            checkResult(data.optString("order_id"), prize.id)
        }
    }

    override fun onInAppExchangeDismissed() {
    }

    override fun onInAppCheckPrize() {
        // Opens the same record dialog as the record button, and is tracked as a record click too.
        onRecordClicked()
    }

    override fun onInAppSubmittedClosed() {
    }

    override fun onPhonePrizeClicked(bean: PhonePrizeBean) {
        track("ow_prize_phone_click", mutableMapOf("prize_id" to bean.id))
        view.showPhonePrizeExchangeDialog(bean)
    }

    override fun onPhonePrizeExposed(bean: PhonePrizeBean) {
        track("ow_prize_phone_impression", mutableMapOf("prize_id" to bean.id))
    }

    override fun onPhonePrizeExchange(bean: PhonePrizeBean) {
        if (balance < bean.score) {
            view.toastExchangeFailed(getString(R.string.roulax_prize_not_enough))
            return
        }
        view.showPhonePrizeNumberConfirmDialog(bean)
    }

    override fun onPhoneNumberConfirmed(bean: PhonePrizeBean, phoneNumber: String) {
        // The number is trimmed before matching and stored trimmed on the bean.
        val number = phoneNumber.trim()
        if (!PHONE_NUMBER.matches(number)) {
            view.showPhonePrizeVerifyError(getString(R.string.roulax_prize_phone_invalid))
            return
        }
        // Stored on the bean so the second confirmation dialog and the exchange request read the
        // same number.
        bean.phoneNumber = number
        view.closePhonePrizeNumberConfirmDialog()
        view.showPhonePrizeNumberSecConfirmDialog(bean)
    }

    override fun onPhoneNumberSecConfirmed(bean: PhonePrizeBean) {
        track("ow_prize_phone_exchange_click", mutableMapOf("prize_id" to bean.id))
        view.closePhonePrizeNumberSecConfirmDialog()
        exchange(
            Const.ApiUrls.RX_OW_PHONE_PRIZE_EXCHANGE,
            "prize_id" to bean.id, "phone_prefix" to bean.phonePrefix, "phone_number" to bean.phoneNumber
        ) {
            view.showPhonePrizeSubmittedDialog(bean)
        }
    }

    // an exchange request; [onSuccess] gets the answer's data (the balance in it is shown), else a toast
    private fun exchange(url: String, vararg fields: Pair<String, Any?>, onSuccess: (JSONObject) -> Unit) {
        view.showLoading()
        TimerUtil.execute {
            val answer = WallRequest.post(url, config, *fields)
            // A code-0 answer without a "data" object still counts as success, with an empty
            // object, so onSuccess runs. Any other code, or no answer, fails with the server's msg
            // or the default text.
            val data = WallRequest.data(answer) ?: answer?.takeIf { it.optInt("code", -1) == 0 }?.let { JSONObject() }
            TimerUtil.post {
                view.dismissLoading()
                if (data == null) {
                    val msg = answer?.optString("msg").orEmpty()
                    view.toastExchangeFailed(msg.ifEmpty { getString(R.string.roulax_prize_exchange_failed) })
                    return@post
                }
                // An answer without "balance" leaves the local balance at its value before the
                // exchange until the next refresh.
                if (data.has("balance")) setBalance(data.optInt("balance"))
                onSuccess(data)
            }
        }
    }

    /**
     * Runs entirely on a worker thread. The rescheduled call goes back through TimerUtil.execute,
     * so every check requests off the main thread.
     */
    private fun checkResult(orderId: String, prizeId: String) {
        TimerUtil.execute {
            val data = WallRequest.data(
                WallRequest.post(
                    Const.ApiUrls.RX_OW_MY_PRIZE_EXCHANGE_RESULT, config,
                    "order_id" to orderId, "prize_id" to prizeId
                )
            )
            if (data?.optInt("status") == STATUS_ISSUED) {
                TimerUtil.post {
                    // Only an issued status reaches the host, and only if it set a prize reward
                    // listener.
                    RXWallImpl.getInstance().getOfferWallPrizeRewardListener()?.onReward(prizeId)
                }
            } else if (data?.optInt("status") == STATUS_SUBMITTED) {
                TimerUtil.schedule({ checkResult(orderId, prizeId) }, RESULT_CHECK_INTERVAL)
            }
        }
    }

    /**
     * The one place where the field and the displayed number change together, so the local check
     * always matches what the user sees.
     */
    private fun setBalance(value: Int) {
        balance = value
        view.refreshRXPFinished(value)
    }

    private fun <T> parse(array: JSONArray?, parser: (JSONObject) -> T): List<T> {
        array ?: return emptyList()
        // Entries that are not JSON objects are skipped rather than failing the whole list.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map(parser)
    }

    private fun getString(id: Int): String {
        return SdkCore.getInstance().context.getString(id)
    }

    private fun track(event: String, ext: Map<String, Any?>? = null) {
        OWTracker.track(event, config.unitId, config.resourceId, ext)
    }
}
