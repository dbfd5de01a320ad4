/*
 * Reads and writes AreaDomain rows by id. The add method looks the id up first and then inserts or
 * updates, so repeated adds for one id update instead of inserting again.
 */
package com.alrebex.ow.core.cache.dao

import com.alrebex.ow.core.bean.AreaDomain
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

internal class AreaDomainDao(db: Database) : BaseDao(db) {

    fun addOrUpdateAreaDomain(areaDomain: AreaDomain, @Parameter(columnName = "id") id: String = areaDomain.id) {
        val tempDomain = getAreaDomainById(id)
        if (tempDomain == null) { insert(areaDomain) }
        else {
            update(areaDomain, { arrayOf(id) }, null)
        }
    }

    /**
     * With several matches the first returned row wins, and no match gives null.
     */
    fun getAreaDomainById(@Parameter(columnName = "id") id: String): AreaDomain? {
        val areaDomains = select(AreaDomain::class.java, { arrayOf(id) }, null, null, null)
        return if (areaDomains.isNotEmpty()) {
            areaDomains[0]
        } else {
            null
        }
    }
}
