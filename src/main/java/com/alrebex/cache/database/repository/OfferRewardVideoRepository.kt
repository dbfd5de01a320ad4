/*
 * Looks up the reward video offer cached for a unit, building a new RewardVideoDao over the SDK's
 * database on each call; the result is nullable, so callers must handle a unit with no offer.
 */
package com.alrebex.cache.database.repository

import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.RewardVideoDao
import com.alrebex.cache.database.entity.OfferRewardVideo

object OfferRewardVideoRepository {

    /**
     * The reward video offer cached for the unit.
     */
    fun findRewardVideo(unitId: String): OfferRewardVideo? {
        return RewardVideoDao(SdkCore.getInstance().getDatabase()).getRewardVideoByUnitId(unitId)
    }
}
