/*
 * Shows a five-star rating row. setStarCount replaces all children with filled stars followed by
 * empty ones, and star size and spacing come from XML attributes, defaulting to wrap content and
 * zero.
 */
package com.alrebex.rcommonlib.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.alrebex.open.R
import kotlin.math.min

class StarLevelView : LinearLayout {

    private val maxStars = 5
    private var starSize = ViewGroup.LayoutParams.WRAP_CONTENT
    private var starSpacing = 0

    constructor(context: Context) : this(context, null)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0)
            : super(context, attrs, defStyleAttr) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val ta = context.obtainStyledAttributes(attrs, R.styleable.StarLevelView)
        starSize = ta.getDimensionPixelSize(R.styleable.StarLevelView_slv_size, starSize)
        starSpacing = ta.getDimensionPixelSize(R.styleable.StarLevelView_slv_space, starSpacing)
        ta.recycle()
    }

    fun setStarCount(starCount: Int) {
        removeAllViews()
        val layoutParams = LinearLayout.LayoutParams(starSize, starSize)
        layoutParams.gravity = Gravity.CENTER
        // Every star, the last included, gets the same right margin.
        layoutParams.rightMargin = starSpacing

        // Filled stars are capped at five; a count of 3 shows 3 filled and 2 empty.
        val wholeStars = min(starCount, maxStars)

        repeat(wholeStars) {
            val starImageView = ImageView(context)
            starImageView.setImageResource(R.drawable.roulax_ic_star1)
            addView(starImageView, layoutParams)
        }

        // Taken from the uncapped count, so for 7 this is -2 and repeat adds no empty stars,
        // leaving five filled.
        val remainingStars = maxStars - starCount
        repeat(remainingStars) {
            val starImageView = ImageView(context)
            starImageView.setImageResource(R.drawable.roulax_ic_star2)
            addView(starImageView, layoutParams)
        }
    }
}
