/*
 * Looks up the interstitial offer cached for a unit, building a new InterstitialDao over the SDK's
 * database on each call; the result is nullable, so callers must handle a unit with no offer.
 */
package com.alrebex.cache.database.repository

import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.InterstitialDao
import com.alrebex.cache.database.entity.OfferInterstitial

object InterstitialRepository {

    /**
     * The interstitial offer cached for the unit.
     */
    fun find(unitId: String): OfferInterstitial? {
        return InterstitialDao(SdkCore.getInstance().getDatabase()).getInterstitialByUnitId(unitId)
    }
}
