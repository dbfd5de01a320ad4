/*
 * A process-wide singleton that keeps the reward listeners in memory and stores the user id in
 * preferences. Setting a new id refreshes the managers in a fixed order. userRewarded reports the
 * reward using that id, and startOfferWall launches RXWallActivity with an OWConfig.
 */
package com.alrebex.ow.api

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.alrebex.SdkCore
import com.alrebex.cache.database.entity.OWSetting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.ow.core.manager.CountdownConfig
import com.alrebex.ow.core.manager.OWManager
import com.alrebex.ow.core.manager.RewardManager
import com.alrebex.ow.core.manager.TaskManager
import com.alrebex.ow.core.manager.UserManager
import com.alrebex.ow.core.pack.PackManager
import com.alrebex.ow.core.usage.UsageManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.RXWallActivity
import com.alrebex.rcommonlib.utils.PrefUtil
import com.alrebex.rcommonlib.utils.RXLogUtil
import com.tinsot.TinsotSDK

class RXWallImpl : RXWall {

    companion object {
        const val CONFIG_INTENT = "ow_config"

        const val OW_PREF = "ow_pref"

        const val OW_USER_REWARD = "ow_userreward"

        private const val USER_ID_KEY = "ow_userid"

        private val instanceHolder = lazy { RXWallImpl() }

        fun getInstance(): RXWall {
            return instanceHolder.value
        }

    }

    private var rewardListener: RXWallRewardListener? = null

    private var prizeRewardListener: RXWallPrizeRewardListener? = null

    /**
     * Empty means not loaded yet, and the userId getter then falls back to the stored preference.
     */
    private var cachedUserId: String = ""

    override fun getOfferWallRewardListener(): RXWallRewardListener? {
        return rewardListener
    }

    override fun setOfferWallRewardListener(rxWallRewardListener: RXWallRewardListener) {
        rewardListener = rxWallRewardListener
    }

    override fun getOfferWallPrizeRewardListener(): RXWallPrizeRewardListener? {
        return prizeRewardListener
    }

    override fun setOfferWallPrizeRewardListener(rxWallPrizeRewardListener: RXWallPrizeRewardListener) {
        prizeRewardListener = rxWallPrizeRewardListener
    }

    override var userId: String
        get() {
            // If the stored value is empty, the cache stays empty, so the preference is read again
            // on every call until an id is set.
            if (TextUtils.isEmpty(cachedUserId)) {
                cachedUserId =
                    PrefUtil.getString(SdkCore.getInstance().context, OW_PREF, USER_ID_KEY, "")
            }
            return cachedUserId
        }
        set(value) {
            // Empty input is logged and dropped, and the stored id and the managers are left
            // untouched.
            if (TextUtils.isEmpty(value)) {
                RXLogUtil.e("UserId must not be null: $value")
                return
            }
            // The cache is filled before the managers run, so any read of userId during the
            // refresh returns the new id.
            cachedUserId = value
            PrefUtil.putString(SdkCore.getInstance().context, OW_PREF, USER_ID_KEY, value)
            OWManager.refresh()
            UserManager.updateUserId(value)
            PackManager.refresh()
            // UsageManager.checkUsage runs only when CountdownConfig invokes the callback, and
            // both callback arguments are ignored.
            CountdownConfig.load(value) { _, _ -> UsageManager.checkUsage() }
            TaskManager.refresh()
            // Any Throwable from TinsotSDK.init is printed and swallowed, so the setter completes
            // even when that call fails.
            try {
                TinsotSDK.init()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }

    override val userRewarded: Long
        get() {
            // Reading userId may first load it from preferences. With no id, the result is 0 and
            // RewardManager is not asked.
            return if (TextUtils.isEmpty(userId)) {
                0L
            } else {
                RewardManager.getRewardedAmount()
            }
        }

    override fun getOWSetting(): OWSetting {
        return SettingRepository.querySetting()
    }

    override fun startOfferWall(context: Context, config: OWConfig) {
        // The intent is built on the application context but started from the caller's context,
        // with config carried as the CONFIG_INTENT extra.
        Intent(SdkCore.getInstance().application, RXWallActivity::class.java).apply {
            putExtra(CONFIG_INTENT, config)
            context.startActivity(this)
        }
    }

}
