/*
 * Stores native offers in the database through BaseDao, with rows found by unique_id, by unit_id,
 * or by the offer_id and unit_id pair. updateOrAddNative calls getNativeOffer to choose between
 * insert and update for that pair, while the other methods read or delete rows directly.
 */
package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OfferNative
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

class NativeDao(db: Database) : BaseDao(db) {

    /**
     * Returns true only when the delete removed at least one row, so an unknown id yields false.
     */
    fun deleteNative(@Parameter(columnName = "unique_id") pUniqueId: String): Boolean {
        val deletedRows = delete(OfferNative::class.java, argsBlock = { arrayOf(pUniqueId) })
        if (deletedRows > 0) return true
        return false
    }

    fun getAllNative(): List<OfferNative> {
        return select(OfferNative::class.java)
    }

    /**
     * Returns every match for the unit, newest cache_time first. An empty result becomes null, so
     * callers test for null rather than for an empty list.
     */
    fun getNativeByUnitId(
        @Parameter(columnName = "unit_id") pUnitId: String
    ): List<OfferNative>? {
        val offers = select(OfferNative::class.java,
            orderBy = "cache_time DESC",
            argsBlock = { arrayOf(pUnitId) },
            operatorBlock = { arrayOf("=") })
        if (offers.isNotEmpty()) {
            return offers
        }
        return null
    }

    fun getNativeOffer(
        @Parameter(columnName = "offer_id") pOfferId: String,
        @Parameter(columnName = "unit_id") pUnitId: String,
    ): OfferNative? {
        val offers = select(OfferNative::class.java,
            limit = 1,
            argsBlock = { arrayOf(pOfferId, pUnitId) })
        if (offers.isNotEmpty()) {
            return offers[0]
        }
        return null
    }

    /**
     * The pair defaults to the entity's own fields. An existing row for it is updated, otherwise
     * the entity is inserted.
     */
    fun updateOrAddNative(
        pOfferNative: OfferNative,
        @Parameter(columnName = "offer_id") offerId: String = pOfferNative.offerId,
        @Parameter(columnName = "unit_id") unitId: String = pOfferNative.unitId
    ) {
        if (getNativeOffer(offerId, unitId) == null) {
            insert(pOfferNative)
        } else {
            update(pOfferNative, argsBlock = { arrayOf(offerId, unitId) })
        }
    }
}
