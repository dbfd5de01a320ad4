/*
 * Resolves layout and color names to ids in the context's own package; getIdentifier returns 0
 * when no resource of that name and type exists.
 */
package com.alrebex.rcommonlib.utils

import android.content.Context

/**
 * Resource ids looked up by name.
 */
object ResourceUtils {

    fun getLayoutId(context: Context, name: String): Int {
        return getId(context, name, "layout")
    }

    fun getColorId(context: Context, name: String): Int {
        return getId(context, name, "color")
    }

    private fun getId(context: Context, name: String, type: String): Int {
        return context.resources.getIdentifier(name, type, context.packageName)
    }
}
