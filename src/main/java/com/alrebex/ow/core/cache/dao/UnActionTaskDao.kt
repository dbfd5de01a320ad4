/*
 * Stores UnActionTask rows per campaign_id and returns those clicked within a recent window.
 */
package com.alrebex.ow.core.cache.dao

import com.alrebex.ow.core.bean.UnActionTask
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database

internal class UnActionTaskDao(db: Database) : BaseDao(db) {
    private fun findByCampaignId(@Parameter(columnName = "campaign_id") campaignId: String): List<UnActionTask> {
        return select(UnActionTask::class.java, { arrayOf(campaignId) }, null, null, null)
    }

    /**
     * A lookup by campaignId decides between insert and update, so repeated calls for a campaign
     * update its row instead of inserting again.
     */
    fun addOrUpdateUnActionTask(unActionTask: UnActionTask, @Parameter(columnName = "campaign_id") campaignId: String = unActionTask.campaignId) {
        val tempTasks = findByCampaignId(campaignId)
        if (tempTasks.isEmpty()) {
            insert(unActionTask)
        } else {
            update(unActionTask, { arrayOf(campaignId) }, null)
        }
    }

    /**
     * The default cutoff is now minus 600,000 ms (10 min), and only rows with click_time greater
     * than it are returned.
     */
    fun getEffectiveUnActionTask(@Parameter(columnName = "click_time") clickTime: Long = System.currentTimeMillis() - 10 * 60 * 1000): List<UnActionTask> {
        return select(UnActionTask::class.java, { arrayOf(clickTime) }, { arrayOf(">") }, null, null)
    }
}
