/*
 * Stores settings rows keyed by unit id through the BaseDao helpers, where each @Parameter binds
 * an argument to the column it filters on; updateOrAddSetting reads through getOWSettingByUnitId
 * before choosing between insert and update.
 */
package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.OWSetting
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

class OWSettingDao(db: Database) : BaseDao(db){

    fun getOWSettingByUnitId(@Parameter(columnName = "unit_id") unitId: String) : OWSetting? {
        val offer = select (OWSetting::class.java, {
            arrayOf(unitId)
        }, null, null, 1)
        // Limit 1 returns at most one row, and no match gives null.
        return if (offer.isNotEmpty()) offer[0] else null
    }

    fun getOWSettingAll() : List<OWSetting> {
        return select (OWSetting::class.java, null, null, null, null)
    }

    /**
     * delete setting by unitId
     * @param unitId unit id of the setting
     */
    fun deleteOWSettingByUnitId(@Parameter(columnName = "unit_id")unitId: String) {
        // The count of deleted rows is discarded, so callers cannot tell whether a setting
        // existed.
        delete(OWSetting::class.java, {
            arrayOf(unitId)
        }, null)
    }

    fun updateOrAddSetting(setting: OWSetting, @Parameter(columnName = "unit_id")unitId: String = setting.unitId){
        if(getOWSettingByUnitId(unitId)==null){
            insert(setting)
        }else {
            update(setting, {
                arrayOf(unitId)
            }, null)
        }
    }
}
