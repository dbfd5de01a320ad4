/*
 * Thin wrapper over UsageDao on the SDK database, keyed by package name; each store instance
 * creates its DAO lazily on first use.
 */
package com.alrebex.ow.core.usage.loader

import com.alrebex.SdkCore
import com.alrebex.ow.core.bean.UsageBean
import com.alrebex.ow.core.cache.dao.UsageDao

/** The local usage records of the offers the user plays (one per package). */
class UsageRecordStore {

    private val dao by lazy { UsageDao(SdkCore.getInstance().database) }

    fun getAll(): List<UsageBean> {
        return dao.getAllUsageBean()
    }

    fun get(packageName: String): UsageBean? {
        return dao.getUsageBean(packageName)
    }

    fun save(bean: UsageBean) {
        dao.addOrUpdateUsageBean(bean)
    }

    fun delete(bean: UsageBean) {
        dao.deleteUsageBean(bean)
    }

    /**
     * Reads the full list first, then deletes the records one by one.
     */
    fun clear() {
        getAll().forEach { delete(it) }
    }
}
