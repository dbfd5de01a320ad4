/*
 * RewardManager calls it through TimerUtil.post whenever a user's stored total reward changes.
 */
package com.alrebex.ow.api

interface RXWallRewardListener {

    fun onRewardChanged(userId: String, totalReward: Long)
}
