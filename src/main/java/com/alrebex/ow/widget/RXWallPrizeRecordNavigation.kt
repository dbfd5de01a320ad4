/*
 * Draws a two-tab header for gift and in-app prize records. The selected tab's text takes the
 * active color and its indicator is shown with the themed background; the other tab's text takes
 * the inactive color and its indicator turns invisible. Taps on either text call setCurrentIndex,
 * which restyles the tabs and then passes the previous and new index to the click listener. No
 * pager is bound, so the listener is the only way the choice leaves this view. No tab is styled
 * until setCurrentIndex is first called.
 */
package com.alrebex.ow.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alrebex.open.R
import com.alrebex.ow.core.manager.ThemeColorManager
import com.alrebex.rcommonlib.utils.ResourceUtils

class RXWallPrizeRecordNavigation(context: Context, defaultAttr: AttributeSet) :
    FrameLayout(context, defaultAttr) {

    /**
     * One Drawable, tinted with theme index 0 on first use, assigned to whichever indicator is
     * selected. The unselected indicator keeps its reference but is invisible.
     */
    private val activeBackground: Drawable? by lazy {
        ContextCompat.getDrawable(context, R.drawable.roulax_bg_wall_myapps_nav_btn_active)
            .also {
                ThemeColorManager.setViewBgColor(it, 0)
            }
    }

    private val activeColor: Int = ThemeColorManager.getThemeColor(0)
        ?: ContextCompat.getColor(
            context,
            ResourceUtils.getColorId(context, "roulax_ow_theme_color1")
        )

    private val inactiveColor: Int = ContextCompat.getColor(
        context,
        ResourceUtils.getColorId(context, "roulax_ow_theme_prize_record_inactive")
    )

    private var navClickListener: ((lastNavIndex: Int, navIndex: Int) -> Unit)? = null

    private var currentIndex = 0

    private lateinit var giftText: TextView
    private lateinit var giftIndicator: View
    private lateinit var inappText: TextView
    private lateinit var inappIndicator: View

    init {
        View.inflate(context, R.layout.roulax_wall_prize_record_navigation, this).apply {
            giftText = findViewById<TextView>(R.id.roulax_prize_record_gift_navigation_text).apply {
                setOnClickListener {
                    setCurrentIndex(0)
                }
            }
            giftIndicator = findViewById(R.id.roulax_prize_record_gift_navigation_indicate)

            inappText =
                findViewById<TextView>(R.id.roulax_prize_record_inappprize_navigation_text).apply {
                    setOnClickListener {
                        setCurrentIndex(1)
                    }
                }
            inappIndicator = findViewById(R.id.roulax_prize_record_inappprize_navigation_indicate)

        }
    }

    private fun selectInapp() {
        giftText.setTextColor(inactiveColor)
        // INVISIBLE rather than GONE keeps the indicator's space, so switching tabs does not
        // change the header's measured size.
        giftIndicator.visibility = View.INVISIBLE
        inappText.setTextColor(activeColor)
        inappIndicator.visibility = View.VISIBLE
        inappIndicator.background = activeBackground
    }

    private fun selectGift() {
        giftText.setTextColor(activeColor)
        giftIndicator.visibility = View.VISIBLE
        giftIndicator.background = activeBackground
        inappText.setTextColor(inactiveColor)
        inappIndicator.visibility = View.INVISIBLE
    }

    /**
     * Any index other than 1 shows the gift tab, but the raw index is still stored and handed to
     * the listener. For example, going from 0 to index 1 reports (0, 1).
     */
    fun setCurrentIndex(index: Int) {
        when (index) {
            0 -> {
                selectGift()
            }
            1 -> {
                selectInapp()
            }
            else -> {
                selectGift()
            }
        }
        this.navClickListener?.invoke(currentIndex, index)
        currentIndex = index
    }

    fun setOnNavClickListener(pListener: (lastNavIndex: Int, navIndex: Int) -> Unit) {
        this.navClickListener = pListener
    }
}
