package com.alrebex.cache.database.repository

import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.OfferResourceDao
import com.alrebex.cache.database.entity.OfferResource

object ResourceRepository {

    /**
     * Today's exposure counts of the offer's creatives, null when there are none.
     */
    fun getResource(offerId: String): OfferResource? {
        // Keyed by offer id, not unit id; a new DAO over the shared database opens on each call.
        return OfferResourceDao(SdkCore.getInstance().getDatabase()).getOfferResource(offerId)
    }
}
