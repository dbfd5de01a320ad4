/*
 * Draws a two-button toggle bar: the selected button gets a themed background and the active text
 * color, and the other gets the plain background and the inactive color. Clicking either button
 * goes through setCurrentIndex. It moves a bound ViewPager without animation, reports the previous
 * and new index to the click listener, then stores the index and restyles both buttons.
 * activeIndex only stores and restyles, so it can sync the bar from outside without firing the
 * listener. Index 0 is the ongoing button and index 1 the completed one.
 */
package com.alrebex.ow.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.alrebex.open.R
import com.alrebex.ow.core.manager.ThemeColorManager

class RXWallMyAppsNavigation(context: Context, defaultAttr: AttributeSet) : ConstraintLayout(context, defaultAttr) {

    private val activeTextColor: Int by lazy {
        Color.WHITE
    }

    private val inactiveTextColor: Int by lazy {
        Color.parseColor("#838383")
    }

    /**
     * Loaded once, on first access, and tinted through ThemeColorManager with theme index 0. The
     * same Drawable instance is handed to whichever button is active, and setNavItemStatus gives
     * it to only one button at a time for indices 0 and 1.
     */
    private val activeBackground: Drawable? by lazy {
        ContextCompat.getDrawable(context, R.drawable.roulax_bg_wall_myapps_nav_btn_active)
            .also {
                ThemeColorManager.setViewBgColor(it, 0)
            }
    }

    private val inactiveBackground: Int by lazy {
        R.drawable.roulax_bg_wall_myapps_nav_btn
    }

    private lateinit var onGoingTextView: TextView
    private lateinit var completedTextView: TextView

    private var viewPager: ViewPager? = null

    private var navClickListener: ((lastNavIndex: Int, navIndex: Int) -> Unit)? = null


    private var _currentIndex = 0

    val currentIndex get() = _currentIndex

    /**
     * The ongoing button starts active and completed starts inactive, matching _currentIndex = 0.
     * Click listeners are set here, so clicks before bindViewPager only notify the listener and
     * move no pager.
     */
    init {
        View.inflate(context, R.layout.roulax_wall_myapps_navigation, this).apply {
            setBackgroundResource(R.drawable.roulax_bg_wall_myapps_nav)
            onGoingTextView = findViewById<TextView>(R.id.roulax_wall_nav_ongoing).apply {
                background = activeBackground
                setTextColor(activeTextColor)
                setOnClickListener {
                    setCurrentIndex(0)
                }
            }
            completedTextView = findViewById<TextView>(R.id.roulax_wall_nav_completed).apply {
                setBackgroundResource(inactiveBackground)
                setTextColor(inactiveTextColor)
                setOnClickListener {
                    setCurrentIndex(1)
                }
            }
        }
    }

    private fun setBtnActive(view: TextView) {
        view.background = activeBackground
        view.setTextColor(activeTextColor)
    }

    private fun setBtnInActive(view: TextView) {
        view.setBackgroundResource(inactiveBackground)
        view.setTextColor(inactiveTextColor)
    }

    /**
     * Indices other than 0 or 1 leave both buttons styled as they were.
     */
    private fun setNavItemStatus(index: Int) {
        when (index) {
            0 -> {
                setBtnActive(onGoingTextView)
                setBtnInActive(completedTextView)
            }
            1 -> {
                setBtnInActive(onGoingTextView)
                setBtnActive(completedTextView)
            }
        }
    }

    //setCurrentIndex会关联viewpage，这里只是改变图标，不影响viewpage的
    fun activeIndex(index: Int) {
        _currentIndex = index
        setNavItemStatus(_currentIndex)
    }

    fun bindViewPager(pViewPager: ViewPager) {
        this.viewPager = pViewPager
    }

    /**
     * The listener sees the old index as lastNavIndex because _currentIndex is updated only after
     * the call; e.g. going from 0 to 1 it receives (0, 1). Clicking the already active button
     * still moves the pager and fires, e.g. (1, 1). Other indices skip the pager and listener but
     * are still stored.
     */
    fun setCurrentIndex(index: Int) {
        when (index) {
            0 -> {
                viewPager?.setCurrentItem(0, false)
                this.navClickListener?.invoke(_currentIndex, 0)
            }
            1 -> {
                viewPager?.setCurrentItem(1, false)
                this.navClickListener?.invoke(_currentIndex, 1)
            }
        }
        _currentIndex = index
        setNavItemStatus(_currentIndex)
    }

    fun setOnNavClickListener(pListener: (lastNavIndex: Int, navIndex: Int) -> Unit) {
        this.navClickListener = pListener
    }
}
