package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OfferBase
import com.alrebex.cache.database.entity.OfferRewardVideo
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

class RewardVideoDao(db: Database) : BaseDao(db) {

    /**
     * get a offer from cache table
     * @param unitId unit Id used as key in cache
     * @param offerId offer id
     * @return the be cache offer
     */
    fun getByOffer(
        offer: OfferBase,
        @Parameter(columnName = "unit_id") unitId: String = offer.unitId,
        @Parameter(columnName = "offer_id") offerId: String = offer.offerId
    ): OfferRewardVideo? {
        // Both unit_id and offer_id must match.
        val offers = select(OfferRewardVideo::class.java, {
            arrayOf(unitId, offerId)
        }, null, null, 1)
        return if (offers.isNotEmpty()) offers[0] else null
    }

    /**
     * cache offer into cache table
     * @param video be cached offer
     * @param unitId unitId used as key to store cache
     * @param offerId offer id of this offer
     */
    fun cacheRewardVideo(
        video: OfferBase, @Parameter(columnName = "unit_id")
        unitId: String = video.unitId, @Parameter(columnName = "offer_id")
        offerId: String = video.offerId
    ) {
        // The lookup always uses video's own ids, while update keys on the unitId and offerId
        // arguments. Overriding them breaks that match.
        val updateVideo = getByOffer(video)
        if (updateVideo != null) {
            // offer already exists, update it
            update(video, {
                arrayOf(unitId, offerId)
            }, null)
        } else {
            // offer not exists, insert it
            insert(video)
        }
    }

    fun getRewardVideoByUnitId(
        @Parameter(columnName = "unit_id") unitId: String?
    ): OfferRewardVideo? {
        // A null unitId returns null without querying.
        if (unitId == null) {
            return null
        }
        // Returns any one offer of the unit; no ordering is applied.
        val offers = select(OfferRewardVideo::class.java, {
            arrayOf(unitId)
        }, null, null, 1)
        return if (offers.isNotEmpty()) offers[0] else null
    }


    fun removeCache(
        @Parameter(columnName = "unit_id") unitId: String, @Parameter(
            columnName =
            "offer_id"
        ) offerId: String
    ) {
        // Removes only rows matching both unit_id and offer_id.
        delete(OfferRewardVideo::class.java, {
            arrayOf(unitId, offerId)
        }, null)
    }

}
