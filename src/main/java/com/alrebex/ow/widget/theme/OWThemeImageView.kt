package com.alrebex.ow.widget.theme

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.alrebex.ow.core.manager.ThemeColorManager

/**
 * An icon tinted with the wall's theme colour (when the unit's setting has one).
 */
open class OWThemeImageView : ImageView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    init {
        // Read once, when the view is created. With no theme colour, the icon keeps its own
        // colours.
        ThemeColorManager.getThemeColor(0)?.let { setColorFilter(it) }
    }
}
