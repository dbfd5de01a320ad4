package com.alrebex.ow.widget

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/**
 * A dialog drawn over the activity's content: its layout is added to the content when shown and
 * removed when closed; it takes every touch meanwhile.
 */
internal abstract class OverlayDialog {

    private var contentView: View? = null

    protected fun attach(activity: Activity, @LayoutRes layoutId: Int): View {
        // A second attach replaces the earlier layout instead of stacking another on top.
        close()
        return LayoutInflater.from(activity).inflate(layoutId, null).also {
            // Clickable so touches stop here and never reach the activity's views below.
            it.isClickable = true
            activity.addContentView(
                it,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            contentView = it
        }
    }

    protected fun close() {
        // Does nothing when nothing is attached or the view was already removed.
        contentView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        contentView = null
    }
}
