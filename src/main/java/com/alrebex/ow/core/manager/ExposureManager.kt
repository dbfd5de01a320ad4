/*
 * Callers run calculate with the adapter's current data list whenever the layout may have changed.
 * Exposure fires during that call, and completion fires later from a delayed runnable. Three
 * item-keyed collections carry state between calls: exposed, completed and the pending checks.
 */
package com.alrebex.ow.core.manager

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Exposure of a RecyclerView's items: [ExposureListener.onItemExposure] once an item is half visible,
 * [ExposureListener.onItemCompleteExposure] once it stayed so for [COMPLETE_EXPOSURE_TIME] ms. Enabled
 * (the default), an item is reported again each time it comes back into view; disabled, once until
 * [reCalculate]. Main thread.
 */
class ExposureManager<T> {

    interface ExposureListener<T> {
        fun onItemExposure(position: Int, data: T)

        fun onItemCompleteExposure(position: Int, data: T)
    }

    companion object {
        const val COMPLETE_EXPOSURE_TIME = 1000L
        private const val VISIBLE_RATIO = 0.5f
    }

    private val handler = Handler(Looper.getMainLooper())

    private var listener: ExposureListener<T>? = null

    private var enabled = true

    /**
     * Items are hash keys, so equal items in the list count as one, and T needs a stable equals
     * and hashCode.
     */
    private val exposed = HashSet<T>()

    private val completed = HashSet<T>()

    private val pending = HashMap<T, Runnable>()

    fun setListener(listener: ExposureListener<T>) {
        this.listener = listener
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun calculate(recyclerView: RecyclerView, data: List<T>) {
        // With no listener nothing is recorded, so items passed before setListener are reported
        // later as new.
        if (listener == null) return
        val visible = HashSet<T>()
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            val position = recyclerView.getChildAdapterPosition(child)
            // Children that are not bound to an adapter position, or that lie beyond the end of
            // data, are skipped.
            if (position == RecyclerView.NO_POSITION || position >= data.size) continue
            val item = data[position]
            if (!isVisible(child)) continue
            visible.add(item)
            if (exposed.add(item)) {
                listener?.onItemExposure(position, item)
            }
            if (!completed.contains(item) && !pending.containsKey(item)) {
                val task = Runnable {
                    pending.remove(item)
                    // After COMPLETE_EXPOSURE_TIME, the same child View must still be half visible
                    // and bound to the same position; otherwise the item stays incomplete, and a
                    // later calculate schedules a fresh check.
                    if (isVisible(child)
                        && recyclerView.getChildAdapterPosition(child) == position
                        && completed.add(item)
                    ) {
                        listener?.onItemCompleteExposure(position, item)
                    }
                }
                pending[item] = task
                handler.postDelayed(task, COMPLETE_EXPOSURE_TIME)
            }
        }
        if (enabled) {
            // Items out of view in this pass are forgotten, so they report again when they return;
            // their pending checks are not cancelled here.
            exposed.retainAll(visible)
            completed.retainAll(visible)
        }
    }

    /** Forgets the items reported so far (the list was replaced). */
    fun reCalculate() {
        cancel()
        exposed.clear()
        completed.clear()
    }

    fun cancel() {
        pending.values.forEach { handler.removeCallbacks(it) }
        pending.clear()
    }

    fun destroy() {
        reCalculate()
        listener = null
    }

    private fun isVisible(view: View): Boolean {
        if (!view.isShown || view.height == 0) return false
        val rect = Rect()
        // A child 200 px tall needs at least 100 px on screen; getGlobalVisibleRect returns false
        // when none of it is visible.
        return view.getGlobalVisibleRect(rect) && rect.height() >= view.height * VISIBLE_RATIO
    }
}
