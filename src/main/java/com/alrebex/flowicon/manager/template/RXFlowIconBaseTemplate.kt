package com.alrebex.flowicon.manager.template

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alrebex.cache.database.entity.OfferFlowIcon
import com.alrebex.flowicon.manager.internal.RefreshListener
import com.alrebex.open.R
import com.alrebex.rcommonlib.ext.DimensionUtil
import com.alrebex.rcommonlib.ext.load
import com.alrebex.rcommonlib.glide.load.resource.bitmap.RoundedCornersTransformation
import com.bumptech.glide.request.RequestOptions

/**
 * The base class template of FlowIcon.
 *
 * @param templateId The id of the template
 */
abstract class RXFlowIconBaseTemplate(
    context: Context,
    private val templateId: Int,
) : ConstraintLayout(context) {

    internal companion object {
        const val DEFAULT_TEMPLATE = 10014

        const val RECT_TEMPLATE = 10015

        const val NO_OUTLINE_RECT_TEMPLATE = 10025

        /**
         * No branch in parseTemplate names this id, so it reaches the circle template only through
         * the else branch.
         */
        const val CIRCLE_TEMPLATE = 100013
    }

    /** The status of the template is light or half conceal */
    @Volatile
    var isLight = true

    /** The listener of template refresh */
    var onRefreshListener: RefreshListener? = null

    /** The click event listener of blame view */
    var onClickListener: (() -> Unit)? = null

    /** The click event listener of close view */
    var onCloseListener: (() -> Unit)? = null

    init {
        // Children constrain themselves to this fixed id, so only one template should sit in the
        // same ConstraintLayout.
        id = R.id.roulax_flowicon_template
        layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Initial the public view of the template
     */
    abstract fun initView()

    /**
     * Set the template to light status
     */
    open fun light() {
        // This sets only the flag. Subclasses apply the visual change.
        isLight = true
    }

    /**
     * Set the template to half hidden status
     */
    open fun halfHidden() {
        isLight = false
    }

    @SuppressLint("CheckResult")
    fun ImageView.loadImage(url: String) {
        // The two rect templates get 10dp rounded corners. Every other id, including
        // DEFAULT_TEMPLATE, gets a circle crop.
        when (templateId) {
            RECT_TEMPLATE,
            NO_OUTLINE_RECT_TEMPLATE -> {
                val transform = RoundedCornersTransformation(
                    context,
                    DimensionUtil.dp2px(context, 10F).toFloat()
                ).apply {
                    setRoundedCorners(false, true, false, true)
                }
                load(url) { RequestOptions.bitmapTransform(transform) }
            }
            else -> {
                load(url) { RequestOptions.circleCropTransform() }
            }
        }
    }

    /**
     * Parse the template for different implementations.
     * Every new template requires new parsing
     */
    fun parseTemplate() {
        // Any id not listed here, whether known or unknown, builds the circle template.
        when (templateId) {
            RECT_TEMPLATE -> isRectTemplate()
            DEFAULT_TEMPLATE -> isDefaultTemplate()
            NO_OUTLINE_RECT_TEMPLATE -> isNoOutlineRectTemplate()
            else -> isCircleTemplate()
        }
    }

    /**
     * Circle template, also used for any unknown template id.
     */
    abstract fun isCircleTemplate()

    abstract fun isRectTemplate()

    abstract fun isDefaultTemplate()

    abstract fun isNoOutlineRectTemplate()

    /**
     * Refresh template
     *
     * @param icon Inner data
     * @param force Whether the refresh is forced
     */
    abstract fun refresh(icon: OfferFlowIcon, force: Boolean)
}
