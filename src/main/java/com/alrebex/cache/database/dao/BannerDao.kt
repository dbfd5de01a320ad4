/*
 * Reads and writes cached banner offers, keyed by offer id and unit id, through the BaseDao
 * helpers. The values in each argsBlock follow the order of the method's @Parameter names.
 */
package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OfferBanner
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database
import com.alrebex.rcommonlib.freeza.annotation.Parameter

class BannerDao constructor(db : Database) : BaseDao(db) {

    fun getBannerOffer(
        @Parameter("offer_id") pOfferId: String,
        @Parameter("unit_id") pUnitId: String
    ): OfferBanner?{
        val result = select(
            OfferBanner::class.java, argsBlock = { arrayOf(pOfferId, pUnitId) }, limit = 1)
        return if (result.isNotEmpty()) result[0] else null
    }

    fun getAllBanner() : List<OfferBanner> {
        return select(
            OfferBanner::class.java, argsBlock = null)
    }

    fun deleteBanner(
        @Parameter("offer_id") pOfferId: String,
        @Parameter("unit_id") pUnitId: String
    ) : Boolean {
        // Returns true only when at least one row was removed; a missing banner gives false.
        return delete(
            OfferBanner::class.java, argsBlock = { arrayOf(pOfferId, pUnitId) }) > 0
    }

    /**
     * Existence is checked with the banner's own ids, but the update matches on offerId and
     * unitId. These default to the same values; passing other ids would update those rows instead.
     */
    fun updateOrAddBanner(pOfferBanner: OfferBanner,
                          @Parameter("offer_id") offerId: String = pOfferBanner.offerId,
                          @Parameter("unit_id") unitId: String = pOfferBanner.unitId) {
        if (getBannerOffer(pOfferBanner.offerId, pOfferBanner.unitId) == null) {
            insert(pOfferBanner)
        } else {
            update(pOfferBanner,
                argsBlock = { arrayOf(offerId, unitId) } )
        }
    }

    fun getBannerByUnitId(@Parameter("unit_id") pUnitId: String) :  OfferBanner? {
        // A unit may hold several banners. Sorting by cache_time descending and taking the first
        // returns the most recently cached one.
        val result = select(
            OfferBanner::class.java,
            argsBlock = { arrayOf(pUnitId) },
            operatorBlock = { arrayOf("=") },
            orderBy = "cache_time DESC"
        )
        return if (result.isNotEmpty()) result[0] else null
    }
}
