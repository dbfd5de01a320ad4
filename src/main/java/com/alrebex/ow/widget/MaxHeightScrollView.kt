/*
 * Replaces the parent's height constraint with an AT_MOST spec of maxHeight, so the view grows
 * with its content up to that limit and scrolls beyond it.
 */
package com.alrebex.ow.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.alrebex.open.R

/**
 * ScrollView whose height is capped at the mhsv_max_height attribute.
 */
internal class MaxHeightScrollView : ScrollView {

    private var maxHeight: Int = 0

    constructor(context: Context) : this(context, null)
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)
    constructor(context: Context, set: AttributeSet?, defStyleAttr: Int) : super(
        context,
        set,
        defStyleAttr
    ) {
        val typedArray =
            context.obtainStyledAttributes(set, R.styleable.MaxHeightScrollView)
        // Read in pixels. It falls back to 150 px when the attribute is absent, including for the
        // code-only constructors that pass no attributes.
        maxHeight = typedArray.getDimensionPixelSize(
            R.styleable.MaxHeightScrollView_mhsv_max_height,
            150
        )
        typedArray.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is discarded, so the cap applies even when the parent asks for
        // an exact height. Example: with maxHeight 300 and 500 px of content, the view measures
        // 300 and scrolls.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        )
    }
}
