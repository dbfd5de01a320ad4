/*
 * Draws a circular countdown ring around a centered text label. onDraw paints a dark filled disc,
 * then a white arc sweeping clockwise from the top for 100 minus the progress percent, then a
 * translucent track for the rest. setProgressText sets both values and redraws, while
 * onSizeChanged scales the label to the smaller side.
 */
package com.alrebex.rcommonlib.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.min

class CircleProgressView : FrameLayout {

    private var progress: Int = 100
    private val percentText: TextView
    private val progressPaint: Paint = Paint().apply {
        color = Color.WHITE
        isAntiAlias = true
        style = Paint.Style.STROKE
    }
    private val trackPaint: Paint = Paint().apply {
        color = Color.parseColor("#4DFFFFFF")
        isAntiAlias = true
        style = Paint.Style.STROKE
    }
    private val shadowPaint: Paint = Paint().apply {
        color = Color.parseColor("#80000000")
        isAntiAlias = true
    }
    private val arcRectF: RectF = RectF()
    /**
     * Ring thickness as a share of the smaller side, so a 200 px view gets a stroke of about 10.7
     * px.
     */
    private val strokeWidthRatio = 0.0535f

    constructor(context: Context) : this(context, null)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0)
            : super(context, attrs, defStyleAttr) {
        setBackgroundColor(Color.TRANSPARENT)
        // Built with this view's attrs and style, so XML attributes given to the view reach the
        // label too.
        percentText = TextView(context, attrs, defStyleAttr)
        percentText.apply {
            text = "0"
        }
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        addView(percentText, layoutParams)
    }

    fun setProgressText(fromProgress: Int, sec: String) {
        this.progress = fromProgress
        percentText.text = sec
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas ?: return
        val width = measuredWidth
        val height = measuredHeight
        val size = min(width, height)
        val strokeWidth = size * strokeWidthRatio       // 调整后的描边宽度
        // The stroke is centered on the arc's path, so insetting by half the stroke keeps the ring
        // inside the view: for a 200 px square, left is 5.35 and right 194.65, giving an outer
        // edge from 0 to 200.
        val left = (width - size + strokeWidth) / 2       // 新的左边位置
        val top = (height - size + strokeWidth) / 2       // 新的顶部位置
        val right = left + size - strokeWidth             // 新的右边位置
        val bottom = top + size - strokeWidth             // 新的底部位置

        // The disc is inset a further half stroke minus 1 px, so it starts 1 px under the ring's
        // inner edge and leaves no gap.
        arcRectF.set(
            left + (strokeWidth / 2F - 1),
            top + (strokeWidth / 2F - 1),
            right - (strokeWidth / 2F - 1),
            bottom - (strokeWidth / 2F - 1)
        )
        // shadowPaint keeps the default fill style, so a full sweep fills the disc.
        canvas.drawArc(arcRectF, 0f, 360f, false, shadowPaint)

        progressPaint.strokeWidth = strokeWidth
        trackPaint.strokeWidth = strokeWidth

        arcRectF.set(left, top, right, bottom)

        // For progress 30 this is 252 degrees clockwise from the top, and the track fills the
        // other 108, from 162 back to 270.
        val progressAngle = 360f * (100 - progress) / 100
        canvas.drawArc(arcRectF, 270f, progressAngle, false, progressPaint)

        val trackAngle = 360 - progressAngle
        if (trackAngle > 0) {
            canvas.drawArc(arcRectF, 270f - trackAngle, trackAngle, false, trackPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val viewSize = min(w, h)
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewSize * 0.5357f)
    }

}
