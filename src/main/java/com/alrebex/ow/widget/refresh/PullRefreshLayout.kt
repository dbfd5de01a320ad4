/*
 * Watches touches on its first child. onInterceptTouchEvent takes over a vertical drag once
 * startPull sees it pass the touch slop toward an edge the child can't scroll past. onTouchEvent
 * then moves the child by half the finger's travel, capped at twice the trigger distance. A
 * release past the trigger distance sets refreshing and calls the listener, and the child stays
 * offset until finishRefresh animates it back. A shorter release, or a cancel, animates the child
 * back at once. While refreshing, no new pull starts.
 */
package com.alrebex.ow.widget.refresh

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Holds one scrolling view: pulled down at its top it refreshes, pulled up at its end it loads more
 * (as [setMode] allows); the content follows the finger and goes back at [finishRefresh].
 */
internal class PullRefreshLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    companion object {
        const val MODE_NONE = 0
        const val MODE_PULL_DOWN = 1
        const val MODE_PULL_UP = 2
        const val MODE_BOTH = 3
    }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Sixty dp in pixels. At density 2 it is 120 px: the child must move 120 px, a 240 px drag, to
     * trigger, and it moves at most 240 px.
     */
    private val triggerDistance = 60 * resources.displayMetrics.density
    private var mode = MODE_BOTH
    private var listener: PullRefreshListener? = null
    private var lastY = 0f
    /**
     * The direction of the pull under way, or MODE_NONE when there is none.
     */
    private var pulling = MODE_NONE
    private var refreshing = false

    constructor(context: Context) : this(context, null)

    fun setOnRefreshListener(listener: PullRefreshListener) {
        this.listener = listener
    }

    /** MODE_NONE, MODE_PULL_DOWN (refresh), MODE_PULL_UP (load more) or MODE_BOTH. */
    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun finishRefresh() {
        refreshing = false
        content()?.animate()?.translationY(0f)?.start()
    }

    private fun content(): View? = if (childCount > 0) getChildAt(0) else null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val target = content() ?: return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = ev.y
                pulling = MODE_NONE
            }
            MotionEvent.ACTION_MOVE -> return startPull(ev, target)
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val target = content() ?: return false
        if (pulling == MODE_NONE) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> lastY = ev.y
                MotionEvent.ACTION_MOVE -> startPull(ev, target)
            }
            // Returns true even before a pull starts, so the layout keeps getting the gesture's
            // later events when no child took the down.
            return true
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // lastY was reset where the pull began, so this is half the finger's travel since
                // then; e.g. an 80 px drag moves the child 40 px.
                val offset = (ev.y - lastY) / 2
                target.translationY = if (pulling == MODE_PULL_DOWN) offset.coerceIn(0f, triggerDistance * 2)
                else offset.coerceIn(-triggerDistance * 2, 0f)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val pulled = pulling
                pulling = MODE_NONE
                // A cancel never triggers, however far the child was pulled.
                if (ev.actionMasked == MotionEvent.ACTION_UP && abs(target.translationY) >= triggerDistance) {
                    refreshing = true
                    if (pulled == MODE_PULL_DOWN) listener?.onPullDownRefresh() else listener?.onPullUpRefresh()
                } else {
                    target.animate().translationY(0f).start()
                }
            }
        }
        return true
    }

    // A pull starts when the finger went past the touch slop towards an end the content can't scroll past.
    private fun startPull(ev: MotionEvent, target: View): Boolean {
        if (refreshing) return false
        val dy = ev.y - lastY
        pulling = when {
            // mode is a bit mask: MODE_BOTH (3) holds both the down bit (1) and the up bit (2).
            // canScrollVertically(-1) being false means the child is at its top.
            dy > touchSlop && mode and MODE_PULL_DOWN != 0 && !target.canScrollVertically(-1) -> MODE_PULL_DOWN
            dy < -touchSlop && mode and MODE_PULL_UP != 0 && !target.canScrollVertically(1) -> MODE_PULL_UP
            else -> MODE_NONE
        }
        if (pulling == MODE_NONE) return false
        lastY = ev.y
        return true
    }
}
