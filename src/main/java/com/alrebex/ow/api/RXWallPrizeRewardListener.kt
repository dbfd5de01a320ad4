/*
 * Told of a prize reward; it receives only the prize id String.
 */
package com.alrebex.ow.api

interface RXWallPrizeRewardListener {

    fun onReward(prizeId: String)
}
