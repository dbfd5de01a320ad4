/*
 * Offers dp-to-pixel conversion under several names, each delegating to DimensionUtil. Converts sp
 * through the platform SP unit, then adds 0.5 and truncates; for example, 10 sp at a scaled
 * density of 1.5 gives 15.
 */
package com.alrebex.rcommonlib.utils

import android.content.Context
import android.util.TypedValue
import com.alrebex.rcommonlib.ext.DimensionUtil

object DensityUtils {

    fun dp(context: Context, dp: Float): Int {
        return DimensionUtil.dpToPx(context, dp)
    }

    fun dp2px(context: Context, dp: Float): Int {
        return DimensionUtil.dpToPx(context, dp)
    }

    fun dp2px(context: Context, dp: Int): Int {
        return DimensionUtil.dpToPx(context, dp.toFloat())
    }

    fun dpToPx(context: Context, dp: Float): Int {
        return DimensionUtil.dpToPx(context, dp)
    }

    fun spToPx(context: Context, sp: Float): Int {
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics) + 0.5f).toInt()
    }
}
