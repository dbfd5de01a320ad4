/*
 * Stores one interactive offer per unit id. cacheOffer inserts when getByUnitId finds nothing for
 * the unit, and otherwise overwrites the row matching that unit.
 */
package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OfferInteractive
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database
import com.alrebex.rcommonlib.freeza.annotation.Parameter

class InteractiveDao constructor(db : Database) : BaseDao(db) {

    fun cacheOffer(offer: OfferInteractive, @Parameter("unit_id") unitId : String = offer.unitId) {
        val cachedOffer = getByUnitId(offer.unitId)
        if (cachedOffer == null) {
            insert(offer)
        } else {
            // Existence is checked with offer.unitId, but the update matches on unitId, which
            // defaults to the same value.
            update(offer, argsBlock = { arrayOf(unitId)})
        }
    }

    fun deleteByUnitId(@Parameter("unit_id") unitId : String) {
        delete(OfferInteractive::class.java, argsBlock = { arrayOf(unitId)})
    }

    fun getByUnitId(@Parameter("unit_id") unitId : String) : OfferInteractive?{
        val select = select(OfferInteractive::class.java, argsBlock = { arrayOf(unitId)}, limit = 1);
        return if (select.isNotEmpty()) select[0] else null
    }
}
