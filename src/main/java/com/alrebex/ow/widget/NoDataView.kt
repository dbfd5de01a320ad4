/*
 * Shows the empty-state layout with a message taken from the noDataText attribute; the text is set
 * once, at construction.
 */
package com.alrebex.ow.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.alrebex.open.R

internal class NoDataView : FrameLayout {

    private var noDataText: String = ""

    constructor(context: Context) : this(context, null)

    constructor(context: Context, set: AttributeSet?) : super(context, set) {
        val typedArray = context.obtainStyledAttributes(set, R.styleable.RoulaxNoDataView)
        // A missing or null attribute leaves the message empty. The one-argument constructor
        // passes no attributes, so its message is always empty.
        if (typedArray.hasValue(R.styleable.RoulaxNoDataView_noDataText)) {
            noDataText =
                typedArray.getString(R.styleable.RoulaxNoDataView_noDataText) ?: ""
        }
        typedArray.recycle()
        // View.inflate with this as root attaches the layout to this frame, so findViewById below
        // finds its TextView.
        inflate(context, R.layout.roulax_layout_nodata, this)
        findViewById<TextView>(R.id.roulax_nodata_content).text = noDataText
    }
}
