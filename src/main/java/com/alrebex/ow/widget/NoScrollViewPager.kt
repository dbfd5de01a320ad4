/*
 * A ViewPager that ignores swipes. Both touch hooks return false while the constant noScroll is
 * true, which leaves touch events to the pager's children and its parent, so pages change only
 * through code.
 */
package com.alrebex.ow.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

internal class NoScrollViewPager(context: Context, attr: AttributeSet) : ViewPager(context, attr) {

    private val noScroll = true

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (noScroll) {
            return false
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (noScroll) {
            return false
        }
        return super.onTouchEvent(event)
    }
}
