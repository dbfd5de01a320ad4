package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OfferOWNative
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

/**
 * Lambda returning string arguments; used both for column values and for the comparison operators
 * of a query.
 */
typealias GetParameter = ()->Array<String>

private val EQUALS_OPERATOR: GetParameter = {
     arrayOf("=")
}

class OWNativeDao(db: Database) : BaseDao(db){

    /**
     * query offer by unitId
     * @param pUnitId 需要加载的广告位
     */
    fun getNativeByUnitId(@Parameter(columnName = "unit_id")pUnitId: String): List<OfferOWNative>? {
        // Rows come back newest first by cache_time, and every match is loaded.
        val nativeList =  select (OfferOWNative::class.java, {
            arrayOf(pUnitId)
        }, EQUALS_OPERATOR, "cache_time DESC", null)
        // No match yields null rather than an empty list.
        return if (nativeList.isEmpty()) null else nativeList
    }

    /**
     * query cache by offerId and unitId
     */
    fun getNativeOffer(@Parameter(columnName = "offer_id")pOfferId: String,
                       @Parameter(columnName = "unit_id")pUnitId: String): OfferOWNative? {
        // Both offer_id and unit_id must match. At most one row is read, and with no ordering the
        // row picked among duplicates is not fixed.
        val offer = select (OfferOWNative::class.java, {
            arrayOf(pOfferId, pUnitId)
        }, null, null, 1)
        return if (offer.isNotEmpty()) offer[0] else null
    }

    /**
     * delete offer by its unique id
     * @param pUniqueId unique id of the offer
     */
    fun deleteNative(@Parameter(columnName = "unique_id")pUniqueId: String) : Boolean {
        // True only when at least one row with this unique id was removed.
        return delete(OfferOWNative::class.java, {
            arrayOf(pUniqueId)
        }, null) > 0
    }

    /**
     * cache offer
     * @param pOfferOWNative be cached offer
     */
    fun updateOrAddNative(pOfferOWNative: OfferOWNative, @Parameter(columnName = "unit_id")
    unitId:String = pOfferOWNative.unitId) {
        // Always inserts, with no existence lookup first.
        insert(pOfferOWNative)
    }

    /**
     * get all offers, use carefully
     */
    fun getAllNative(): List<OfferOWNative> {
        // Reads the whole table with no filter or limit.
        return select(OfferOWNative::class.java, null, null, null, null)
    }

}
