package com.alrebex.cache.database.repository

import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.RequestTimesDao

object RequestTimesProvider {

    /**
     * How many times the unit was requested today.
     */
    fun getRequestTimes(unitId: String): Int {
        return RequestTimesDao(SdkCore.getInstance().getDatabase()).getRequestTimes(unitId)
    }

    /**
     * Counts one more request of the unit and returns today's count.
     */
    fun updateRequestTimes(unitId: String): Int {
        // Each call counts one more request, so call it once per request actually sent.
        return RequestTimesDao(SdkCore.getInstance().getDatabase()).updateRequestTimes(unitId)
    }
}
