/*
 * Writes debug and error messages to the Android log under a fixed tag, with an optional caller
 * suffix.
 */
package com.alrebex.rcommonlib.utils

import android.util.Log

object RXLogUtil {

    private const val TAG = "Roulax_SDK"

    fun d(msg: Any?, tag:String = "") {
        Log.d(TAG + tag, msg.toString())
    }

    fun e(msg: Any?, tag:String = "") {
        Log.e(TAG + tag, msg.toString())
    }
}
