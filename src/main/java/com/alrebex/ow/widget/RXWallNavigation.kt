/*
 * Draws a bar of up to three tabs (discovery, my apps, prize) and keeps the tab colors and a bound
 * ViewPager on the same page. Each select method tints one tab's icon and text with the active
 * color and the other two with the inactive color, then jumps the pager to that page without
 * animation. setCurrentIndex runs the matching select method and then reports the old and new
 * index to the click listener. activeIndex does the same selection without calling the listener.
 * Binding a pager immediately selects page 0 and fires the listener, so the listener must be set
 * before bindViewPager to see that first call.
 */
package com.alrebex.ow.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.alrebex.open.R
import com.alrebex.ow.core.manager.ThemeColorManager
import com.alrebex.rcommonlib.utils.ResourceUtils

class RXWallNavigation(context: Context, defaultAttr: AttributeSet) :
    FrameLayout(context, defaultAttr) {

    private var viewPager: ViewPager? = null

    private var navClickListener: ((lastNavIndex: Int, navIndex: Int) -> Unit)? = null

    /**
     * Theme color 0 when ThemeColorManager returns one, otherwise the color resource named
     * roulax_ow_theme_color1, looked up by name. Resolved once, at construction.
     */
    private val activeColor: Int = ThemeColorManager.getThemeColor(0)
        ?: ContextCompat.getColor(
            context,
            ResourceUtils.getColorId(context, "roulax_ow_theme_color1")
        )

    /**
     * Resolved by resource name at construction, like the fallback of activeColor.
     */
    private val inactiveColor: Int = ContextCompat.getColor(
        context,
        ResourceUtils.getColorId(context, "roulax_ow_theme_nav_inactive")
    )

    /**
     * Built on first access. If the drawable is a GradientDrawable and theme color 1 exists, its
     * fill is set to that color; otherwise the drawable keeps its own color.
     */
    private val activeBackground: Drawable? by lazy {
        ContextCompat.getDrawable(context, R.drawable.roulax_bg_wall_nav_active_temp1)?.apply {
            if (this is GradientDrawable) {
                ThemeColorManager.getThemeColor(1)?.let {
                    setColor(it)
                }
            }
        }
    }

    private val inactiveBackground: Int by lazy {
        Color.parseColor("#FFFFFF")
    }

    /**
     * Last index passed to setCurrentIndex or activeIndex, starting at 0. It is reported as
     * lastNavIndex on the next setCurrentIndex call.
     */
    private var currentIndex = 0

    private lateinit var discoveryActive: View
    private lateinit var discoveryIcon: ImageView
    private lateinit var discoveryText: TextView

    private lateinit var myAppsActive: View
    private lateinit var myAppsIcon: ImageView
    private lateinit var myAppsText: TextView

    private lateinit var prizeActive: View
    private lateinit var prizeIcon: ImageView
    private lateinit var prizeText: TextView

    /**
     * Click listeners are set only on the three active views; the icons and texts are only
     * restyled.
     */
    init {
        View.inflate(context, R.layout.roulax_wall_navigation, this).apply {
            discoveryActive = findViewById<View>(R.id.roulax_wall_nav_discovery_active).apply {
                setOnClickListener {
                    setCurrentIndex(0)
                }
            }
            discoveryIcon = findViewById(R.id.roulax_wall_nav_discovery_icon)
            discoveryText = findViewById(R.id.roulax_wall_nav_discovery_text)

            myAppsActive = findViewById<View>(R.id.roulax_wall_nav_myapps_active).apply {
                setOnClickListener {
                    setCurrentIndex(1)
                }
            }
            myAppsIcon = findViewById(R.id.roulax_wall_nav_myapps_icon)
            myAppsText = findViewById(R.id.roulax_wall_nav_myapps_text)

            prizeActive = findViewById<View>(R.id.roulax_wall_nav_prize_active).apply {
                setOnClickListener {
                    setCurrentIndex(2)
                }
            }
            prizeIcon = findViewById(R.id.roulax_wall_nav_prize_icon)
            prizeText = findViewById(R.id.roulax_wall_nav_prize_text)
        }
    }

    /**
     * Each select method rewrites all six icon and text colors, so the result does not depend on
     * which tab was active before.
     */
    private fun selectDiscovery() {
        discoveryIcon.setColorFilter(activeColor)
        discoveryText.setTextColor(activeColor)
        myAppsIcon.setColorFilter(inactiveColor)
        myAppsText.setTextColor(inactiveColor)
        prizeIcon.setColorFilter(inactiveColor)
        prizeText.setTextColor(inactiveColor)
        viewPager?.setCurrentItem(0, false)
    }

    private fun selectMyApps() {
        discoveryIcon.setColorFilter(inactiveColor)
        discoveryText.setTextColor(inactiveColor)
        myAppsIcon.setColorFilter(activeColor)
        myAppsText.setTextColor(activeColor)
        prizeIcon.setColorFilter(inactiveColor)
        prizeText.setTextColor(inactiveColor)
        viewPager?.setCurrentItem(1, false)
    }

    private fun selectPrize() {
        discoveryIcon.setColorFilter(inactiveColor)
        discoveryText.setTextColor(inactiveColor)
        myAppsIcon.setColorFilter(inactiveColor)
        myAppsText.setTextColor(inactiveColor)
        prizeIcon.setColorFilter(activeColor)
        prizeText.setTextColor(activeColor)
        viewPager?.setCurrentItem(2, false)
    }

    /**
     * Same selection as setCurrentIndex, including moving the pager, but without calling the
     * listener. An index outside 0..2 shows discovery, yet the raw value (e.g. 5) is stored and
     * becomes the next reported lastNavIndex.
     */
    fun activeIndex(index: Int) {
        when (index) {
            0 -> {
                selectDiscovery()
            }
            1 -> {
                selectMyApps()
            }
            2 -> {
                selectPrize()
            }
            else -> {
                selectDiscovery()
            }
        }
        currentIndex = index
    }

    /**
     * Selecting page 0 here moves the new pager to its first page and fires the listener with
     * (currentIndex, 0).
     */
    fun bindViewPager(viewPage: ViewPager) {
        this.viewPager = viewPage
        setCurrentIndex(0)
    }

    /**
     * The listener runs after the views and pager have changed but before currentIndex is updated;
     * e.g. from prize (2), a tap on my apps gives (2, 1).
     */
    fun setCurrentIndex(index: Int) {
        when (index) {
            0 -> {
                selectDiscovery()
            }
            1 -> {
                selectMyApps()
            }
            2 -> {
                selectPrize()
            }
            else -> {
                selectDiscovery()
            }
        }
        this.navClickListener?.invoke(currentIndex, index)
        currentIndex = index
    }

    fun setOnNavClickListener(pListener: (lastNavIndex: Int, navIndex: Int) -> Unit) {
        this.navClickListener = pListener
    }

    /**
     * Only hides the prize tab's three views. Passing true leaves them as they are, so a hidden
     * tab is not shown again here.
     */
    fun setPrizeShow(show: Boolean) {
        if (!show) {
            prizeActive.visibility = View.GONE
            prizeIcon.visibility = View.GONE
            prizeText.visibility = View.GONE
        }
    }
}
