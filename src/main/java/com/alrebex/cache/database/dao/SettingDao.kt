/*
 * Stores one Setting row per unit_id through BaseDao. Upserts look the row up first and then
 * insert or update it, and a saved timestamp decides whether cached settings are still fresh.
 */
package com.alrebex.cache.database.dao

import com.alrebex.SdkCore
import com.alrebex.cache.database.entity.Setting
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database
import com.alrebex.rcommonlib.utils.SpUtils

class SettingDao(db: Database) : BaseDao(db) {

    /**
     * unitId defaults to setting.unitId and is used both for the existence check and as the update
     * condition.
     */
    fun updateOrAddSetting(
        setting: Setting,
        @Parameter(columnName = "unit_id") unitId: String = setting.unitId
    ) {
        val unit = getSettingByUnitId(unitId= unitId)
        if (unit == null) {
            insert(setting)
        } else {
            update(setting, { arrayOf(unitId) }, null)
        }
    }

    fun getSettingByDefault(defaultAdType: String): Setting? {
        return findOrCreateSetting(unitId = defaultAdType)
    }

    /**
     * Falls back to a new Setting that holds only unitId and is not inserted, so
     * getSettingByDefault never returns null.
     */
    private fun findOrCreateSetting(
        @Parameter(columnName = "unit_id") unitId: String
    ): Setting {
        val settings = select(Setting::class.java, { arrayOf(unitId) }, null, null, null)
        return if (settings.isNotEmpty())
            settings[0]
        else {
            Setting().apply {
                this.unitId = unitId
            }
        }
    }

    fun getSettingAll() : List<Setting>{
         return select(Setting::class.java, null, null, null, null)
    }

    fun getSettingByUnitId(
        @Parameter(columnName = "unit_id") unitId: String
    ): Setting? {
        val settings = select(Setting::class.java, { arrayOf(unitId) }, null, null, 1)
        return if (settings.isNotEmpty()) {
            settings[0]
        } else {
            null
        }
    }

    /**
     * The cache counts as fresh while less than 6*60*60*1000 = 21,600,000 ms have passed since
     * cache_time. With nothing saved, the default 0 makes the difference huge, so the cache reads
     * as stale.
     */
    fun isCacheValid(): Boolean{
        val cacheTime = SpUtils.get(SdkCore.getInstance().getContext(), "rx_setting", "cache_time", (0).toLong())
        val now = System.currentTimeMillis()
        return now - cacheTime < 6 * 60 * 60 * 1000
    }
}
