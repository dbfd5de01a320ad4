/*
 * Gates entry to the offer wall in a fixed order: terms of use, then usage-access permission, then
 * the server's risk check. Each step is reached only when the one before it passes.
 * checkUsageStatsPermission is the re-entry point, and accepting the terms calls it again.
 * acceptUsageStatsPermission only opens the system settings and moves the gate no further.
 * Refusing the terms twice closes the wall. Refusing usage access, or confirming the cheating
 * notice, jumps to the wall with a code.
 */
package com.alrebex.ow.mvp.presenter.impl

import android.app.Activity
import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings
import com.alrebex.Const
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.core.bean.RiskBean
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.presenter.UsageStatsPermissionPresenter
import com.alrebex.ow.mvp.view.OfferWallView
import com.alrebex.ow.track.OWTracker
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.PrefUtil
import org.json.JSONObject

class UsageStatsPermissionPresenterImpl(
    private val config: OWConfig?,
    private val view: OfferWallView
) : UsageStatsPermissionPresenter<OfferWallView> {

    companion object {
        /**
         * Stored as "1" in RXWallImpl.OW_PREF; any other stored value, or none, counts as not
         * accepted.
         */
        private const val TERMS_ACCEPTED_KEY = "ow_terms_accepted"

        /** jumpToOfferWall codes: the gate was refused; the device is under risk control. */
        const val CODE_REFUSED = 1
        const val CODE_RISK = 3
    }

    override fun checkUsageStatsPermission(activity: Activity) {
        when {
            // Terms come first, so permission is never asked before they are accepted.
            !isTermsAccepted(activity) -> view.showTermesOfUsage()
            !hasUsageStatsPermission(activity) -> view.showUsageStatsPermission()
            else -> checkRisk(activity)
        }
    }

    override fun acceptTermesOfUsage(activity: Activity) {
        view.closeTermesOfUsage()
        acceptTerms(activity)
    }

    override fun rejectTermesOfUsage() {
        view.closeTermesOfUsage()
        // The first refusal only asks again; only a second refusal closes the wall and is tracked.
        view.showSecConfirmTermesOfUsage()
    }

    override fun acceptSecConfirmTermesOfUsage(activity: Activity) {
        view.closeSecConfirmTermesOfUsage()
        acceptTerms(activity)
    }

    override fun rejectSecConfirmTermesOfUsage() {
        view.closeSecConfirmTermesOfUsage()
        track("ow_terms_reject")
        view.close()
    }

    override fun acceptUsageStatsPermission(activity: Activity) {
        track("ow_usage_permission_accept")
        try {
            // Nothing here rechecks after the settings screen. If no activity handles the intent,
            // the error is only logged.
            activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun rejectUsageStatsPermission() {
        track("ow_usage_permission_reject")
        view.closeUsageStatsPermission()
        // success false with code 1, which the view handles by showing its error page.
        view.jumpToOfferWall(false, CODE_REFUSED)
    }

    override fun onCheatingConfirmed() {
        view.closeCheating()
        // The wall is still entered, with success true and code 3 marking the risky device.
        view.jumpToOfferWall(true, CODE_RISK)
    }

    override fun onNavIndexChanged(index: Int) {
        track("ow_nav_click", mutableMapOf("index" to index))
    }

    private fun acceptTerms(activity: Activity) {
        // Written before the re-check, so the recursive checkUsageStatsPermission passes the terms
        // step.
        PrefUtil.putString(activity, RXWallImpl.OW_PREF, TERMS_ACCEPTED_KEY, "1")
        track("ow_terms_accept")
        checkUsageStatsPermission(activity)
    }

    private fun isTermsAccepted(context: Context): Boolean {
        return PrefUtil.getString(context, RXWallImpl.OW_PREF, TERMS_ACCEPTED_KEY, "") == "1"
    }

    @Suppress("DEPRECATION")
    private fun hasUsageStatsPermission(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Only MODE_ALLOWED counts; MODE_DEFAULT or MODE_IGNORED is treated as no permission.
        // checkOpNoThrow is deprecated on newer Android, hence the suppression.
        return appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName
        ) == AppOpsManager.MODE_ALLOWED
    }

    // The server tells in the user's task list whether the device is a risky one ("d_stat" other than "3").
    // An answer that comes after the wall was destroyed (e.g. turned) is left to the new wall's own check.
    private fun checkRisk(activity: Activity) {
        view.showLoadingDialog()
        TimerUtil.execute {
            val data = WallRequest.data(WallRequest.post(Const.ApiUrls.RX_OW_MY_TASK_LIST, config))
            // A failed request still reaches the decision, with the risk parsed from an empty
            // object.
            val risk = RiskBean.parseFromJson(data?.optJSONObject("risk") ?: JSONObject())
            TimerUtil.post {
                if (activity.isDestroyed) return@post
                view.dismissLoadingDialog()
                // The notice is possible only with a config whose riskControl setting is 1;
                // otherwise the gate passes with code 0.
                if (config?.setting?.riskControl == 1 && risk.deviceType != "3") {
                    view.showCheating()
                } else {
                    view.jumpToOfferWall(true, 0)
                }
            }
        }
    }

    private fun track(event: String, ext: Map<String, Any?>? = null) {
        OWTracker.track(event, config?.unitId, config?.resourceId, ext)
    }
}
