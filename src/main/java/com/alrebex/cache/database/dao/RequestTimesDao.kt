/*
 * Counts requests per unit id for the current day: each row holds a count and an expiry stamp at
 * the end of today, and a row whose stamp has passed counts as zero. updateRequestTimes reads the
 * row with getByUnitId, computes the next count and writes it back through
 * innerUpdateRequestTimes, which renews the stamp on every write.
 */
package com.alrebex.cache.database.dao

import com.alrebex.cache.database.entity.RequestTimes
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import com.alrebex.rcommonlib.freeza.BaseDao
import com.alrebex.rcommonlib.freeza.Database
import java.util.Calendar

class RequestTimesDao(db: Database) : BaseDao(db) {

    /**
     * expire time: the end of today
     */
    private fun endOfDayMillis(): Long {
        // Only hour, minute and second are set, so milliseconds keep their current value; a call
        // at 10:15:30.250 gives today at 23:59:59.250 local time.
        val todayEnd = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
        }
        return todayEnd.timeInMillis
    }

    /**
     * query Request Times for unitId
     * @return the stored entity, or null if there is none
     */
    fun getByUnitId(@Parameter(columnName = "unit_id") unitId: String): RequestTimes? {
        val times = select(RequestTimes::class.java, {
            arrayOf(unitId)
        }, null, null, 1)
        return if (times.isEmpty()) null else times[0]
    }

    fun getRequestTimes(unitId: String): Int {
        val entity = getByUnitId(unitId)
        return if (entity == null || System.currentTimeMillis() > entity.timeStamp) {
            0
        } else entity.reqTimes
    }

    fun innerUpdateRequestTimes(
        @Parameter(columnName = "unit_id") unitId: String,
        reqTimes: Int,
        exists: Boolean
    ) {
        val entity = RequestTimes(unitId, endOfDayMillis(), reqTimes)
        if (exists) {
            update(entity, {
                arrayOf(unitId)
            }, null)
        } else {
            insert(entity)
        }
    }

    fun updateRequestTimes(unitId: String): Int {
        val times: Int
        val time = getByUnitId(unitId)
        // Example: a still valid count of 3 becomes 4; a row stamped yesterday is overwritten with
        // 1 through update because it still exists, while a missing row is inserted.
        if (time == null || System.currentTimeMillis() > time.timeStamp) {
            // not exists or expired will reset the reqTimes
            times = 1
            innerUpdateRequestTimes(unitId, times, time != null)
        } else {
            times = time.reqTimes + 1
            innerUpdateRequestTimes(unitId, times, true)
        }
        return times
    }


}
