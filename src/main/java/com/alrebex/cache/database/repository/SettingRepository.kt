package com.alrebex.cache.database.repository

import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.OWSettingDao
import com.alrebex.cache.database.dao.SettingDao
import com.alrebex.cache.database.entity.OWSetting
import com.alrebex.cache.database.entity.Setting

object SettingRepository {

    /**
     * The setting stored for the unit, null when the server sent none.
     */
    fun getSetting(unitId: String): Setting? {
        // When this is null, callers fall back to getDefaultSetting with the ad type's key.
        return SettingDao(SdkCore.getInstance().getDatabase()).getSettingByUnitId(unitId)
    }

    /**
     * The default setting of an ad type, [defaultKey] being one of the Setting.KEY_DEF_* keys.
     */
    fun getDefaultSetting(defaultKey: String): Setting {
        // Never null: without a stored default, it returns a blank Setting whose unitId is the key
        // itself.
        return SettingDao(SdkCore.getInstance().getDatabase()).getSettingByDefault(defaultKey)
            ?: Setting().apply { unitId = defaultKey }
    }

    /**
     * The offer-wall setting stored last, or the defaults.
     */
    fun querySetting(): OWSetting {
        // When several rows exist the last one wins; with no rows it returns a default OWSetting.
        return OWSettingDao(SdkCore.getInstance().getDatabase()).getOWSettingAll().lastOrNull()
            ?: OWSetting()
    }
}
