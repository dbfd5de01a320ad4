/*
 * Base view for flow icon templates. Subclasses build their children in initView, and the
 * templateId given at construction picks both the layout hook that parseTemplate calls and how
 * loadImage crops pictures.
 */
package com.alrebex.ow.flowicon.manager.template

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alrebex.open.R
import com.alrebex.rcommonlib.ext.ImageLoader
import com.alrebex.rcommonlib.ext.dpToPx
import com.alrebex.rcommonlib.glide.load.resource.bitmap.RoundedCornersTransformation
import com.bumptech.glide.request.RequestOptions

internal abstract class RXFlowIconBaseTemplate(
    context: Context,
    private val templateId: Int
) : ConstraintLayout(context) {

    /**
     * Only CIRCLE_TEMPLATE is matched explicitly, so any other id, including unknown ones, takes
     * the default branch.
     */
    companion object {
        const val DEFAULT_TEMPLATE = 10014
        const val CIRCLE_TEMPLATE = 10028
    }

    var onClickListener: (() -> Unit)? = null
    var onCloseListener: (() -> Unit)? = null

    /**
     * Volatile, so a change made by light or halfHidden on one thread is visible to readers on
     * another.
     */
    @Volatile
    var isLight: Boolean = true

    init {
        id = R.id.roulax_ow_flowicon_template
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
    }

    abstract fun initView(contentImg:String)
    abstract fun isCircleTemplate()
    abstract fun isDefaultTemplate()

    open fun light(){
        isLight = true
    }

    open fun halfHidden(){
        isLight = false
    }

    /**
     * Calls exactly one of the two abstract hooks, so a subclass that creates views there must
     * call this before touching those views.
     */
    fun parseTemplate(){
        when(templateId){
            CIRCLE_TEMPLATE->{
                isCircleTemplate()
            }
            else->{
                isDefaultTemplate()
            }
        }
    }

    @SuppressLint("CheckResult")
    fun ImageView.loadImage(url: String) {
        when (templateId) {
            CIRCLE_TEMPLATE -> ImageLoader.load(this, url) { RequestOptions.circleCropTransform() }
            else -> {
                // Every template other than circle gets rounded corners with a radius of
                // dpToPx(10F), and the flags below choose which corners are rounded.
                val round = RoundedCornersTransformation(
                    this.context,
                    this.context.dpToPx(10F).toFloat()
                )
                round.setRoundedCorners(false, true, false, true)
                ImageLoader.load(this, url) { RequestOptions.bitmapTransform(round) }
            }
        }
    }

}
