/*
 * Caches floating-icon offers per unit and offer. It has insert-or-update helpers and a query that
 * picks the newest unclicked offer still inside the cache window configured in a Setting. Each
 * argsBlock lists its values in the order of the method's @Parameter names.
 */
package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OfferFlowIcon
import com.alrebex.cache.database.entity.Setting
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database
import com.alrebex.rcommonlib.freeza.annotation.Parameter

class FlowIconDao constructor(db : Database) : BaseDao(db) {

    private fun findByOfferAndUnit(@Parameter("offer_id") offerId: String, @Parameter("unit_id") unitId: String): List<OfferFlowIcon> {
        return select(OfferFlowIcon::class.java, argsBlock = { arrayOf<Any>(offerId, unitId) })
    }

    fun addOfferAndGet(offerFlowIcon: OfferFlowIcon,
                       @Parameter("unit_id") unitId: String = offerFlowIcon.unitId,
                       @Parameter("offer_id") offerId: String = offerFlowIcon.offerId,
                       @Parameter("cache_time") cacheTime: Long = offerFlowIcon.cacheTime): OfferFlowIcon {
        // After inserting, the row is read back by unit, offer and cache time, so the caller gets
        // the stored copy. If nothing matches, the object that was passed in is returned.
        insert(offerFlowIcon)
        val selectOffers = select(OfferFlowIcon::class.java,
            argsBlock = { arrayOf(unitId, offerId, cacheTime) },
            limit = 1
        )
        return if (selectOffers.isNotEmpty()) selectOffers[0] else offerFlowIcon
    }

    fun addOrUpdateOffer(offerFlowIcon: OfferFlowIcon,
                         @Parameter("offer_id") offerId: String = offerFlowIcon.offerId,
                         @Parameter("unit_id") unitId: String = offerFlowIcon.unitId){
        var findResponse = findByOfferAndUnit(offerId, unitId);
        if (findResponse.isEmpty()){
            insert(offerFlowIcon)
        }else{
            //已经存在更新之
            update(
                offerFlowIcon,
                argsBlock = { arrayOf<Any>(offerId, unitId) }
            )
        }
    }


    /**
     * Example: with adCacheTime 3600 and a call at 10,000,000 ms, cacheTime defaults to 6,400,000.
     * Only this unit's offers cached after that moment with click_counts below 1 qualify, and the
     * newest of them is returned.
     */
    fun getEffectiveOfferByUnitId(
        setting: Setting,
        @Parameter("unit_id") unitId: String,
        @Parameter("cache_time") cacheTime: Long = System.currentTimeMillis() - setting.adCacheTime * 1000,
        @Parameter("click_counts") clickCounts: Int = 1) : OfferFlowIcon? {
        val result = select(OfferFlowIcon::class.java,
            argsBlock = { arrayOf(unitId, cacheTime, clickCounts) },
            // unit_id =, cache_time >, click_counts <
            operatorBlock = { arrayOf("=", ">", "<") },
            orderBy = "cache_time DESC",
            limit = 1
        )
        return if (result.isNotEmpty()) result[0] else null
    }

    /**
     * Matches by row id alone, unlike addOrUpdateOffer, which matches by offer and unit.
     */
    fun updateOfferById(offerFlowIcon: OfferFlowIcon, @Parameter("id") id: Int = offerFlowIcon.id) {
        update(offerFlowIcon, argsBlock = { arrayOf<Any>(id) })
    }
}
