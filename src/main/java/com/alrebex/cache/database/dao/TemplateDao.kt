/*
 * Reads and upserts Template rows by unit_id through BaseDao, looking a row up first and then
 * inserting or updating it.
 */
package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.Template
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

class TemplateDao(db: Database): BaseDao(db) {

    /**
     * Returns the first matching template, or null when none exists.
     */
    fun getTemplateByUnitId(
        @Parameter(columnName = "unit_id")unitId:String): Template?{
        val templates = select(Template::class.java, { arrayOf(unitId) }, null, null, null)
        return if (templates.isNotEmpty()) {
            templates[0]
        } else {
            null
        }
    }

    /**
     * unitId defaults to template.unitId and drives both the lookup and the update condition.
     */
    fun updateOrAddTemplate(
        template: Template,
        @Parameter(columnName = "unit_id") unitId: String = template.unitId
    ) {
        val unit = getTemplateByUnitId(unitId= unitId)
        if (unit == null) {
            insert(template)
        } else {
            update(template, { arrayOf(unitId) }, null)
        }
    }
}
