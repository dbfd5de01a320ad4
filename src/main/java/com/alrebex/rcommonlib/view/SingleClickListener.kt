package com.alrebex.rcommonlib.view

import android.os.SystemClock
import android.view.View

/**
 * A click listener that drops the clicks coming within [interval] milliseconds of the last accepted one.
 */
abstract class SingleClickListener(private val interval: Long = DEFAULT_INTERVAL) : View.OnClickListener {

    /**
     * -1 means no click yet, so the first click always passes.
     */
    private var lastClickTime = -1L

    override fun onClick(v: View?) {
        // elapsedRealtime is monotonic, so changing the wall clock neither blocks nor lets through
        // clicks.
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime < 0 || now - lastClickTime >= interval) {
            lastClickTime = now
            onSingleClick(v)
        }
    }

    abstract fun onSingleClick(v: View?)

    companion object {
        private const val DEFAULT_INTERVAL = 500L
    }
}
