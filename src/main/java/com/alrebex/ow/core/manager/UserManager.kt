/*
 * Remembers in the wall's preferences the user id last set, and wipes every stored usage record
 * when a different user follows an earlier one.
 */
package com.alrebex.ow.core.manager

import com.alrebex.SdkCore
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.core.usage.loader.UsageRecordStore
import com.alrebex.rcommonlib.utils.PrefUtil

object UserManager {

    private const val LAST_USER_ID_KEY = "ow_last_userid"

    /** A new user does not inherit the app-usage records of the previous one. */
    fun updateUserId(userId: String) {
        val context = SdkCore.getInstance().context
        val lastUserId = PrefUtil.getString(context, RXWallImpl.OW_PREF, LAST_USER_ID_KEY, "")
        if (lastUserId == userId) {
            return
        }
        // An empty stored id means no user was set before, so the first user keeps whatever
        // records already exist.
        if (!lastUserId.isNullOrEmpty()) {
            UsageRecordStore().clear()
        }
        PrefUtil.putString(context, RXWallImpl.OW_PREF, LAST_USER_ID_KEY, userId)
    }
}
