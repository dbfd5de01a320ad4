package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OfferOWFlowIcon
import com.alrebex.cache.database.entity.Setting
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

class OWFlowIconDao(db: Database) : BaseDao(db) {

    fun deleteOfferByUnitId(
        entity: OfferOWFlowIcon,
        @Parameter(columnName = "unit_id") unitId: String = entity.unitId
    ) {
        // Removes every row with this unit_id, not just the row matching the entity.
        delete(entityClass = entity.javaClass, argsBlock = { arrayOf(unitId) })
    }

    /**
     * Inserts or updates the provided entity.
     *
     * @param entity The entity to insert or update.
     */
    fun addOrUpdateOffer(
        entity: OfferOWFlowIcon,
        @Parameter(columnName = "unit_id") unitId: String = entity.unitId
    ) {
        // When rows exist for the unit, every one of them is overwritten with this entity;
        // otherwise one new row is added.
        if (getOffersByUnitId(unitId).isNotEmpty()) {
            update(entity, argsBlock = { arrayOf(unitId) })
        } else {
            insert(entity)
        }
    }

    /**
     * Updates an existing entity by its ID.
     *
     * @param entity The entity to update.
     */
    fun updateOfferById(
        entity: OfferOWFlowIcon,
        @Parameter(columnName = "id") pId: Int = entity.id
    ) {
        // Matches on the id column, which defaults to the entity's own id.
        update(entity, argsBlock = { arrayOf(pId) })
    }

    /**
     * Retrieves offers by Unit ID.
     *
     * @param pUnitId The Unit ID.
     * @return The list of offers, empty if none match.
     */
    private fun getOffersByUnitId(
        @Parameter(columnName = "unit_id") pUnitId: String
    ): List<OfferOWFlowIcon> {
        return select(OfferOWFlowIcon::class.java,
            argsBlock = { arrayOf(pUnitId) })
    }

    /**
     * Retrieves the newest offer of the Unit ID cached after the given time.
     *
     * @return The offer or null.
     */
    fun getEffectiveOfferByUnitId(
        setting: Setting,
        @Parameter(columnName = "unit_id") unitId: String,
        @Parameter(columnName = "cache_time") pCacheTime:Long = (System.currentTimeMillis() - setting.adCacheTime * 1000)
    ): OfferOWFlowIcon? {
        // unit_id must equal and cache_time must be strictly greater than the cutoff. adCacheTime
        // is multiplied by 1000 to give milliseconds, so with adCacheTime 3600 only rows cached
        // within the last hour qualify.
        val data = select(OfferOWFlowIcon::class.java,
            orderBy = "cache_time DESC",
            limit = 1,
            argsBlock = { arrayOf(unitId, pCacheTime) },
            operatorBlock = { arrayOf("=", ">") })
        if (data.isNotEmpty()) {
            return data[0]
        }
        return null
    }

    /**
     * Adds a new offer and retrieves it by Unit ID and timestamp.
     *
     * @param entity The offer to add.
     * @return The added offer or the provided offer if not found.
     */
    fun addOfferAndGet(
        entity: OfferOWFlowIcon,
        @Parameter(columnName = "unit_id") unitId: String = entity.unitId,
        @Parameter(columnName = "cache_time") pCacheTime:Long = entity.cacheTime,
    ): OfferOWFlowIcon {
        // The stored row is read back by unit_id and cache_time. When several rows share both
        // values, any one of them may be returned, since no order is given. If none is found, the
        // passed entity is returned.
        insert(entity)
        val data = select(
            entityClass = entity.javaClass,
            limit = 1,
            argsBlock = { arrayOf(unitId, pCacheTime) }
        )
        return if (data.isNotEmpty()) {
            data[0]
        } else {
            entity
        }
    }
}
