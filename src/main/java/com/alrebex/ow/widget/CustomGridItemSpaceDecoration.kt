/*
 * Spaces a grid RecyclerView so each item takes an equal share of the column gap, and every row
 * after the first gets a top gap.
 */
package com.alrebex.ow.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CustomGridItemSpaceDecoration(private val spanCount: Int, private val rowSpacing: Int, private val columnSpacing: Int) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val childPosition = parent.getChildAdapterPosition(view)
        val column = childPosition % spanCount
        // Example with spanCount 3 and columnSpacing 30: the columns get left/right 0/20, 10/10
        // and 20/0, so each item loses 20 and every gap between neighbours sums to 30.
        outRect.left = column * columnSpacing / spanCount
        outRect.right =
            columnSpacing - (column + 1) * columnSpacing / spanCount
        if (childPosition >= spanCount) {
            outRect.top = rowSpacing
        }
    }

}
