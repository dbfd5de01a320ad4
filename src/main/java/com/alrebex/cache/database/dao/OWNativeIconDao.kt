/*
 * Reads and writes cached icon offer rows keyed by unit id through the BaseDao select, insert,
 * update and delete helpers, with each @Parameter naming the column its argument is matched
 * against. updateOrAddNativeIcon first reads through getNativeIconOffer, then inserts only when no
 * row exists for that unit and otherwise updates it.
 */
package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OfferOWNativeIcon
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

private val EQUALS_OPERATOR: GetParameter = {
    arrayOf("=")
}

class OWNativeIconDao(db: Database) : BaseDao(db){

    /**
     * query offer by unitId
     * @param pUnitId 需要加载的广告位
     */
    fun getNativeIconByUnitId(@Parameter(columnName = "unit_id")pUnitId: String): OfferOWNativeIcon? {
        // Sorting by cache_time DESC puts the most recently cached row first, so index 0 is the
        // newest icon for the unit, and an empty result gives null.
        val nativeList =  select (OfferOWNativeIcon::class.java, {
            arrayOf(pUnitId)
        }, EQUALS_OPERATOR, "cache_time DESC", null)
        return if (nativeList.isNotEmpty()) nativeList[0] else null
    }

    /**
     * query cache by unitId
     */
    fun getNativeIconOffer(@Parameter(columnName = "unit_id") pUnitId: String): OfferOWNativeIcon? {
        val offer = select (OfferOWNativeIcon::class.java, {
            arrayOf(pUnitId)
        }, null, null, 1)
        return if (offer.isNotEmpty()) offer[0] else null
    }

    /**
     * delete offer by unitId
     */
    fun deleteNativeIcon(@Parameter(columnName = "unit_id")pUnitId: String) : Boolean {
        return delete(OfferOWNativeIcon::class.java, {
            arrayOf(pUnitId)
        }, null) > 0
    }

    /**
     * Existence is checked with the entity's own unitId, while the update matches the unitId
     * argument, which defaults to that same value.
     */
    fun updateOrAddNativeIcon(pOfferOWNativeIcon: OfferOWNativeIcon, @Parameter(columnName = "unit_id")unitId: String = pOfferOWNativeIcon.unitId){
        if(getNativeIconOffer(pOfferOWNativeIcon.unitId)==null){
            insert(pOfferOWNativeIcon)
        }else {
            update(pOfferOWNativeIcon, {
                arrayOf(unitId)
            }, null)
        }
    }

    /**
     * get all offers, use carefully
     */
    fun getAllNativeIcon(): List<OfferOWNativeIcon> {
        return select(OfferOWNativeIcon::class.java, null, null, null, null)
    }

}
