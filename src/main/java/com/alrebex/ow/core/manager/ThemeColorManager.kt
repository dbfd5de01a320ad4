package com.alrebex.ow.core.manager

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/**
 * The wall's theme colours: OWSetting.moduleColor of the unit that opened the wall, a comma separated
 * list ("#FF6A00,#FFF1E6": 0 the main colour, 1 the light one).
 */
object ThemeColorManager {

    /** The theme colour [index], null when the setting has none (the caller's default applies). */
    fun getThemeColor(index: Int): Int? {
        val moduleColor = OWManager.getSetting(OWUnitManager.unitId)?.moduleColor ?: return null
        // Blank entries are dropped before indexing, so "#FF6A00,,#FFF1E6" still gives the light
        // colour at 1.
        val value = moduleColor.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            .getOrNull(index) ?: return null
        // A malformed colour gives null, so the caller's default applies.
        return try {
            Color.parseColor(value)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** Paints a background drawable (shape or colour) with the theme colour [index]. */
    fun setViewBgColor(drawable: Drawable?, index: Int) {
        val color = getThemeColor(index) ?: return
        // mutate() keeps the new colour from reaching other drawables that share the same constant
        // state.
        when (val target = drawable?.mutate()) {
            is GradientDrawable -> target.setColor(color)
            is ColorDrawable -> target.color = color
            else -> target?.setTint(color)
        }
    }

    fun applyTint(drawable: Drawable?, index: Int) {
        val color = getThemeColor(index) ?: return
        drawable?.mutate()?.setTint(color)
    }
}
