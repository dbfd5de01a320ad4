package com.alrebex.rcommonlib.utils

import android.graphics.Rect
import android.view.View

object ViewUtil {

    /**
     * Whether the view is shown and some of it is on the screen.
     */
    fun isVisible(view: View): Boolean {
        return view.isShown && view.getGlobalVisibleRect(Rect())
    }

    /**
     * Whether the view is shown and at least [ratio] of its area is on the screen.
     */
    fun isVisibleRatio(view: View, ratio: Float): Boolean {
        val rect = Rect()
        if (!view.isShown || !view.getGlobalVisibleRect(rect)) {
            return false
        }
        // Long products avoid Int overflow. A view with zero area never counts as visible.
        // Example: a 100x200 view with 100x100 on screen passes for ratio 0.5.
        val area = view.width.toLong() * view.height
        return area > 0 && rect.width().toLong() * rect.height() >= area * ratio
    }

    fun isVisibleAtLeast(view: View, ratio: Float): Boolean {
        return isVisibleRatio(view, ratio)
    }
}

fun View.isShownOnScreen(): Boolean {
    return ViewUtil.isVisible(this)
}
