package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OfferNativeIcon
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

class NativeIconDao(db: Database) : BaseDao<OfferNativeIcon>(db) {

    fun deleteNativeIcon(
        @Parameter(columnName = "offer_id") pOfferId: String,
        @Parameter(columnName = "unit_id") pUnitId: String
    ): Boolean {
        val lObject = delete(whereArgs = { arrayOf(pOfferId, pUnitId) })
        if (lObject > 0) return true
        return false
    }

    fun getAllNativeIcon(): List<OfferNativeIcon> {
        return select()
    }

    fun getNativeIconByUnitId(
        @Parameter(columnName = "unit_id") pUnitId: String
    ): OfferNativeIcon? {
        val lObject = select(
            orderBy = "cache_time DESC",
            whereArgs = { arrayOf(pUnitId) },
            whereClauses = { arrayOf("=") })
        if (lObject.isNotEmpty()) {
            return lObject[0]
        }
        return null
    }

    fun getNativeIconOffer(
        @Parameter(columnName = "offer_id") pOfferId: String,
        @Parameter(columnName = "unit_id") pUnitId: String,
    ): OfferNativeIcon? {
        val lObject = select(
            limit = 1,
            whereArgs = { arrayOf(pOfferId, pUnitId) })
        if (lObject.isNotEmpty()) {
            return lObject[0]
        }
        return null
    }

    fun updateOrAddNativeIcon(
        pOfferNativeIcon: OfferNativeIcon,
        @Parameter(columnName = "offer_id") offerId: String = pOfferNativeIcon.offerId,
        @Parameter(columnName = "unit_id") unitId: String = pOfferNativeIcon.unitId
    ) {
        if (getNativeIconOffer(pOfferNativeIcon.offerId, pOfferNativeIcon.unitId) == null) {
            insert(pOfferNativeIcon)
        } else {
            update(pOfferNativeIcon, whereArgs = { arrayOf(offerId, unitId) })
        }
    }
}
