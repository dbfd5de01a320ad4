package com.alrebex.cache.database.repository

import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.TemplateDao
import com.alrebex.cache.database.entity.Template

object TemplateRepository {

    /**
     * The template stored for the unit, or a default one when none is stored.
     */
    fun getTemplate(unitId: String): Template {
        // Never null: a unit with nothing stored gets Template(unitId), so callers need no
        // fallback.
        return TemplateDao(SdkCore.getInstance().getDatabase()).getTemplateByUnitId(unitId)
            ?: Template(unitId)
    }
}
