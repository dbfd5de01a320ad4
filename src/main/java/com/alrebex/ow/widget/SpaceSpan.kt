package com.alrebex.ow.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * Draws its text as it is with [space] pixels more room, half before and half after it.
 */
internal class SpaceSpan(private val space: Int) : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Fills fm with the paint's own metrics so the line height stays as it would be for plain
        // text.
        fm?.let { paint.getFontMetricsInt(it) }
        return paint.measureText(text, start, end).toInt() + space
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        // Example: with space 10, the text is drawn 5 px to the right inside a slot 10 px wider.
        canvas.drawText(text, start, end, x + space / 2f, y.toFloat(), paint)
    }
}
