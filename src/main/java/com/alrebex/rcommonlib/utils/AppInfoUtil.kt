/*
 * Reads the icon and label of the app that owns the given context, through its package manager.
 */
package com.alrebex.rcommonlib.utils

import android.content.Context
import android.graphics.drawable.Drawable

/**
 * Facts of the host app.
 */
object AppInfoUtil {

    fun getAppIcon(context: Context): Drawable {
        return context.packageManager.getApplicationIcon(context.applicationInfo)
    }

    fun getAppName(context: Context): String {
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }
}
