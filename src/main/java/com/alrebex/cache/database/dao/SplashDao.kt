/*
 * Caches OfferSplash rows keyed by the pair of offer_id and unit_id, and picks which offer a unit
 * should use. Writes are upserts that query the pair first, and reads sort by cache_time so the
 * newest row comes first.
 */
package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OfferSplash
import com.alrebex.cache.database.entity.Setting
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

class SplashDao(db: Database) : BaseDao(db) {

    fun addOrUpdateOffer(
        offerSplash: OfferSplash,
        @Parameter(columnName = "offer_id") offerId: String = offerSplash.offerId,
        @Parameter(columnName = "unit_id")  unitId: String = offerSplash.unitId
    ) {
        val offers = queryOffers(offerId = offerId, unitId = unitId)
        if (offers.isEmpty()) {
            insert(offerSplash)
        } else {
            update(offerSplash, { arrayOf(offerId, unitId) }, null)
        }
    }

    /**
     * Deletes only rows where both the offer id and the unit id match.
     */
    fun deleteOfferByOfferId(
        @Parameter(columnName = "offer_id") offerId: String,
        @Parameter(columnName = "unit_id") unitId: String
    ) {
        delete(OfferSplash::class.java, { arrayOf(offerId, unitId) }, null)
    }

    /**
     * cacheTime defaults to now minus adCacheTime seconds, in milliseconds. unit_id is matched
     * with "=" and cache_time with ">", so only offers cached within the window count. For
     * example, adCacheTime 600 keeps rows newer than ten minutes ago, newest first, or returns
     * null if there are none.
     */
    fun getEffectiveOfferByUnitId(
        setting: Setting,
        @Parameter(columnName = "unit_id") unitId: String,
        @Parameter(columnName = "cache_time") cacheTime: Long = System.currentTimeMillis() - setting.adCacheTime * 1000
    ): OfferSplash? {

        val offers = select(
            OfferSplash::class.java,
            { arrayOf(unitId, cacheTime) },
            { arrayOf("=", ">") },
            "cache_time DESC",
            1
        )

        return if (offers.isNotEmpty()) offers[0] else null

    }

    private fun queryOffers(
        @Parameter(columnName = "offer_id") offerId: String,
        @Parameter(columnName = "unit_id") unitId: String
    ): List<OfferSplash> {
        return select(
            OfferSplash::class.java,
            { arrayOf(offerId, unitId) },
            null,
            null,
            null
        )
    }

    /**
     * Unlike getEffectiveOfferByUnitId, this applies no age cutoff, so the newest offer for the
     * unit is returned however old it is.
     */
    fun getShowOfferByUnitId(
        setting: Setting,
        @Parameter(columnName = "unit_id") unitId: String
    ): OfferSplash? {
        val offers = select(
            OfferSplash::class.java,
            { arrayOf(unitId) },
            null,
            "cache_time DESC",
            null
        )

        return if (offers.isNotEmpty()) {
            offers[0]
        } else {
            null
        }
    }
}
