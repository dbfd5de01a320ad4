/*
 * Converts dp to whole pixels as dp times density plus 0.5, truncated; for example, 10 dp at
 * density 2.75 gives 28.
 */
package com.alrebex.rcommonlib.ext

import android.content.Context

object DimensionUtil {

    fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun dp2px(context: Context, dp: Float): Int {
        return dpToPx(context, dp)
    }
}

fun Context.dpToPx(dp: Float): Int {
    return DimensionUtil.dpToPx(this, dp)
}
