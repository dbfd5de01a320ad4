/*
 * Offer-wall entry point: a settable userId, a read-only userRewarded Long, get and set pairs for
 * the reward and prize-reward listeners (the getters may return null), getOWSetting, and
 * startOfferWall with a Context and an OWConfig.
 */
package com.alrebex.ow.api

import android.content.Context
import com.alrebex.cache.database.entity.OWSetting
import com.alrebex.ow.entity.OWConfig

interface RXWall {

    var userId: String

    val userRewarded: Long

    fun getOfferWallRewardListener(): RXWallRewardListener?

    fun setOfferWallRewardListener(rxWallRewardListener: RXWallRewardListener)

    fun getOfferWallPrizeRewardListener(): RXWallPrizeRewardListener?

    fun setOfferWallPrizeRewardListener(rxWallPrizeRewardListener: RXWallPrizeRewardListener)

    fun getOWSetting(): OWSetting

    fun startOfferWall(context: Context, config: OWConfig)
}
