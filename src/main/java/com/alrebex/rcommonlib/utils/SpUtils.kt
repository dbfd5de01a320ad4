/*
 * Reads and writes single values in a private SharedPreferences file, choosing the typed getter or
 * setter by the runtime type of the value.
 */
package com.alrebex.rcommonlib.utils

import android.content.Context

object SpUtils {

    /**
     * The stored value of the key, of the type of [defValue]; [defValue] when none is stored.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(context: Context, spName: String, key: String, defValue: T): T {
        val sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE)
        // A String or null defValue goes to getString; if the stored value has a different type
        // than the default, the platform getter throws ClassCastException.
        return when (defValue) {
            is Long -> sp.getLong(key, defValue)
            is Int -> sp.getInt(key, defValue)
            is Boolean -> sp.getBoolean(key, defValue)
            is Float -> sp.getFloat(key, defValue)
            else -> sp.getString(key, defValue as String?)
        } as T
    }

    fun put(context: Context, spName: String, key: String, value: Any) {
        val editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit()
        // Types other than Long, Int, Boolean and Float, Double included, are stored as their
        // toString() text.
        when (value) {
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
