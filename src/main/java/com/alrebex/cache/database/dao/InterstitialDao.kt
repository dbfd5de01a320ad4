/*
 * Caches interstitial offers in the database through BaseDao, keyed by the pair of unit_id and
 * offer_id. cacheInterstitial first calls getByOffer to see whether a row for that pair exists,
 * then inserts or updates. removeCache deletes by the same pair, and getInterstitialByUnitId reads
 * one row by unit alone.
 */
package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OfferInterstitial
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

class InterstitialDao(db: Database) : BaseDao(db) {

    /**
     * The defaults take unitId and offerId from the entity, so callers normally pass only the
     * entity.
     */
    fun cacheInterstitial(
        inter: OfferInterstitial,
        @Parameter(columnName = "unit_id") unitId: String = inter.unitId,
        @Parameter(columnName = "offer_id") offerId: String = inter.offerId
    ) {
        // Whether a row already exists decides between insert and update, so a second call with
        // the same pair updates that row.
        getByOffer(inter).let {
            if (it == null) {
                insert(inter)
            } else {
                update(inter, argsBlock = { arrayOf(unitId, offerId) })
            }
        }
    }

    fun getByOffer(
        offer: OfferInterstitial,
        @Parameter(columnName = "unit_id") unitId: String = offer.unitId,
        @Parameter(columnName = "offer_id") offerId: String = offer.offerId
    ): OfferInterstitial? {
        val select = select(OfferInterstitial::class.java,
            limit = 1,
            argsBlock = { arrayOf(unitId, offerId) })
        return if (select.isNotEmpty()) {
            select[0]
        } else null
    }

    /**
     * A null unit id returns null without running a query.
     */
    fun getInterstitialByUnitId(@Parameter(columnName = "unit_id") pUnitId: String?): OfferInterstitial? {
        if (pUnitId == null) {
            return null
        }
        val list = select(OfferInterstitial::class.java,
            limit = 1,
            argsBlock = { arrayOf(pUnitId) })
        return if (list.isNotEmpty()) {
            list[0]
        } else null
    }

    fun removeCache(
        @Parameter(columnName = "unit_id") unitId: String,
        @Parameter(columnName = "offer_id") offerId: String
    ) {
        delete(OfferInterstitial::class.java, argsBlock = { arrayOf(unitId, offerId) })
    }
}
