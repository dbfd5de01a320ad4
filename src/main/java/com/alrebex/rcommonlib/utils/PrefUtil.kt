/*
 * Reads and writes strings in a private SharedPreferences file. A missing key yields defValue, and
 * writes go through apply(), which saves to disk in the background.
 */
package com.alrebex.rcommonlib.utils

import android.content.Context

object PrefUtil {

    fun getString(context: Context, prefName: String, key: String, defValue: String): String {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, defValue) ?: defValue
    }

    fun putString(context: Context, prefName: String, key: String, value: String) {
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
