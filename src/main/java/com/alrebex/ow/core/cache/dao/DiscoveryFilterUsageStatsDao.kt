/*
 * Keeps FilterUsageStats rows per campaign_id and reads back those used within the last day.
 */
package com.alrebex.ow.core.cache.dao

import com.alrebex.ow.core.bean.FilterUsageStats
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

internal class DiscoveryFilterUsageStatsDao(db: Database) : BaseDao(db) {
    private fun findByCampaignId(@Parameter(columnName = "campaign_id") campaignId: String): List<FilterUsageStats> {
        return select(FilterUsageStats::class.java, { arrayOf(campaignId) }, null, null, null)
    }

    /**
     * Inserts when no row has this campaignId, and otherwise updates the row matched by it.
     * campaignId defaults to the object's own value.
     */
    fun addOrUpdateUsageStatsCache(filterUsageStats: FilterUsageStats, @Parameter(columnName = "campaign_id") campaignId: String = filterUsageStats.campaignId) {
        val tempCaches = findByCampaignId(campaignId)
        if (tempCaches.isEmpty()) {
            insert(filterUsageStats)
        } else {
            update(filterUsageStats, { arrayOf(campaignId) }, null)
        }
    }

    /**
     * The default cutoff is now minus 86,400,000 ms (24 h), and the ">" operator keeps rows whose
     * usage_time is after it.
     */
    fun getUsageStatsWithin24Hours(@Parameter(columnName = "usage_time") usageTime: Long = System.currentTimeMillis() - 24 * 60 * 60 * 1000L): List<FilterUsageStats> {
        return select(FilterUsageStats::class.java, { arrayOf(usageTime) }, { arrayOf(">") }, null, null)
    }
}
