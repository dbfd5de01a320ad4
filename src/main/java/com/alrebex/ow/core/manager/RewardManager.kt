/*
 * The total is kept per user id as a String in the OW_PREF preferences. updateReward writes a
 * total only when it has changed, then posts it to the host's reward listener.
 */
package com.alrebex.ow.core.manager

import com.alrebex.SdkCore
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.PrefUtil

/** The total reward the server reports for the user; the host's listener hears of every change. */
object RewardManager {

    private fun key(userId: String) = RXWallImpl.OW_USER_REWARD + "_" + userId

    fun getRewardedAmount(): Long {
        val userId = RXWallImpl.getInstance().userId
        // A missing or unreadable stored value reads as 0, so a first total of 0 causes no write
        // and no callback.
        return PrefUtil.getString(SdkCore.getInstance().context, RXWallImpl.OW_PREF, key(userId), "0")
            .toLongOrNull() ?: 0L
    }

    fun updateReward(totalReward: Long) {
        val wall = RXWallImpl.getInstance()
        val userId = wall.userId
        if (userId.isEmpty() || totalReward == getRewardedAmount()) {
            return
        }
        PrefUtil.putString(
            SdkCore.getInstance().context, RXWallImpl.OW_PREF, key(userId), totalReward.toString()
        )
        val listener = wall.getOfferWallRewardListener() ?: return
        TimerUtil.post {
            listener.onRewardChanged(userId, totalReward)
        }
    }
}
