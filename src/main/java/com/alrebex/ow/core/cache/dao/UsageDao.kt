/*
 * Stores and reads UsageBean rows keyed by package name through BaseDao. Each write first looks
 * the package up with getUsageBean, so a row is updated when one exists and inserted otherwise,
 * and a delete only runs when a row is found.
 */
package com.alrebex.ow.core.cache.dao

import com.alrebex.ow.core.bean.UsageBean
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

class UsageDao(db: Database) : BaseDao(db) {

    /**
     * This is an upsert. packageName defaults to the bean's own package name, but a caller may
     * pass another, so the row that is matched can differ from the bean being written.
     */
    fun addOrUpdateUsageBean(
        usageBean: UsageBean,
        @Parameter(columnName = "package_name") packageName: String = usageBean.packageName
    ) {
        if (getUsageBean(packageName) != null) {
            update(usageBean, {
                arrayOf(packageName)
            }, null)
        } else {
            insert(usageBean)
        }
    }

    fun deleteUsageBean(
        usageBean: UsageBean,
        @Parameter(columnName = "package_name") packageName: String = usageBean.packageName
    ) {
        // Running the lookup first means delete is never called when no row matches the package
        // name.
        if (getUsageBean(packageName) != null) {
            delete(UsageBean::class.java, {
                arrayOf(packageName)
            }, null)
        }
    }

    fun getAllUsageBean(): List<UsageBean> {
        return select(UsageBean::class.java, null, null, null, null)
    }

    fun getUsageBean(@Parameter(columnName = "package_name") packageName: String): UsageBean? {
        // The query asks for at most one row, and an empty result yields null.
        val list = select(UsageBean::class.java, {
            arrayOf(packageName)
        }, null, null, 1)
        return if (list.isNotEmpty()) list[0] else null
    }
}
