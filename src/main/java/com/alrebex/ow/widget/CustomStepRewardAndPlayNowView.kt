/*
 * Wraps the step-reward item layout in a FrameLayout and tints the frame's own background through
 * ThemeColorManager. All three constructors repeat the same two steps, so any change to the layout
 * or the tint must be made in each of them.
 */
package com.alrebex.ow.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.alrebex.open.R
import com.alrebex.ow.core.manager.ThemeColorManager

class CustomStepRewardAndPlayNowView : FrameLayout {

    constructor(context: Context) : super(context){
        // Inflated without attaching so it can be added with explicit match-parent params that
        // fill the frame.
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.roulax_item_step_reward, this, false)
        this.addView(contentView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Tints this frame's own background drawable, which comes from android:background through
        // the view constructor, not the inflated child's background.
        ThemeColorManager.applyTint(background, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.roulax_item_step_reward, this, false)
        this.addView(contentView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        ThemeColorManager.applyTint(background, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.roulax_item_step_reward, this, false)
        this.addView(contentView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        ThemeColorManager.applyTint(background, 0)
    }
}
