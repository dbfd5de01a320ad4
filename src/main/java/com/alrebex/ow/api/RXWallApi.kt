/*
 * A static facade over the RXWall singleton: every member forwards to RXWallImpl.getInstance(),
 * which the lazy delegate fetches once, on first use.
 */
package com.alrebex.ow.api

object RXWallApi {

    val userRewarded: Long
        get() = wall.userRewarded

    fun setUserId(userId: String) {
        wall.userId = userId
    }

    fun setOfferWallRewardListener(rxWallRewardListener: RXWallRewardListener) {
        wall.setOfferWallRewardListener(rxWallRewardListener)
    }

    fun setOfferWallPrizeRewardListener(rxWallPrizeRewardListener: RXWallPrizeRewardListener) {
        wall.setOfferWallPrizeRewardListener(rxWallPrizeRewardListener)
    }

    private val wall: RXWall by lazy { RXWallImpl.getInstance() }

}
