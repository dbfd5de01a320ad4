/*
 * Stores native icon offers in the database through BaseDao, keyed by the offer_id and unit_id
 * pair. updateOrAddNativeIcon checks getNativeIconOffer for that pair to choose between insert and
 * update. getNativeIconByUnitId returns the newest icon for a unit, and deleteNativeIcon reports
 * whether any row was removed.
 */
package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OfferNativeIcon
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

class NativeIconDao(db: Database) : BaseDao(db) {

    fun deleteNativeIcon(
        @Parameter(columnName = "offer_id") pOfferId: String,
        @Parameter(columnName = "unit_id") pUnitId: String
    ): Boolean {
        val deletedRows = delete(OfferNativeIcon::class.java, argsBlock = { arrayOf(pOfferId, pUnitId) })
        if (deletedRows > 0) return true
        return false
    }

    fun getAllNativeIcon(): List<OfferNativeIcon> {
        return select(OfferNativeIcon::class.java)
    }

    /**
     * Sorting by cache_time DESC and taking the first element yields the most recently cached icon
     * for the unit. An empty result gives null.
     */
    fun getNativeIconByUnitId(
        @Parameter(columnName = "unit_id") pUnitId: String
    ): OfferNativeIcon? {
        val offers = select(OfferNativeIcon::class.java,
            orderBy = "cache_time DESC",
            argsBlock = { arrayOf(pUnitId) },
            operatorBlock = { arrayOf("=") })
        if (offers.isNotEmpty()) {
            return offers[0]
        }
        return null
    }

    fun getNativeIconOffer(
        @Parameter(columnName = "offer_id") pOfferId: String,
        @Parameter(columnName = "unit_id") pUnitId: String,
    ): OfferNativeIcon? {
        val offers = select(OfferNativeIcon::class.java,
            limit = 1,
            argsBlock = { arrayOf(pOfferId, pUnitId) })
        if (offers.isNotEmpty()) {
            return offers[0]
        }
        return null
    }

    fun updateOrAddNativeIcon(
        pOfferNativeIcon: OfferNativeIcon,
        @Parameter(columnName = "offer_id") offerId: String = pOfferNativeIcon.offerId,
        @Parameter(columnName = "unit_id") unitId: String = pOfferNativeIcon.unitId
    ) {
        // The lookup reads the entity's own offerId and unitId, while the update below matches
        // rows by the offerId and unitId parameters, which default to those same fields.
        if (getNativeIconOffer(pOfferNativeIcon.offerId, pOfferNativeIcon.unitId) == null) {
            insert(pOfferNativeIcon)
        } else {
            update(pOfferNativeIcon, argsBlock = { arrayOf(offerId, unitId) })
        }
    }
}
