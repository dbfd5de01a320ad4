/*
 * Builds a flow icon view from three images: a close button, an attribution image named blame and
 * the content image. A 1x1 placeholder positions the close button. initView creates close and
 * blame, then parseTemplate picks one of four layouts by template id and creates content. Only
 * after that are the views added and set to full alpha. refresh loads the offer image into
 * content, or, while the window is hidden, holds the latest call until onWindowVisibilityChanged
 * reports VISIBLE.
 */
package com.alrebex.flowicon.manager.template

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alrebex.cache.database.entity.OfferFlowIcon
import com.alrebex.cache.database.entity.Setting
import com.alrebex.flowicon.manager.internal.FlowInternal
import com.alrebex.open.R
import com.alrebex.out.flowicon.FlowConfig
import com.alrebex.rcommonlib.ext.DimensionUtil
import com.bumptech.glide.Glide
import com.alrebex.rcommonlib.utils.RXLogUtil
import com.alrebex.rcommonlib.view.SingleClickListener
import java.util.LinkedList

/**
 * FlowIcon template with a close button, a blame view and the content image.
 */
@SuppressLint("ViewConstructor")
internal class RXFlowIconTemplateO : RXFlowIconBaseTemplate {

    /** The dismiss button of Flow Icon view */
    private lateinit var close: ImageView

    /** The attribution label */
    private lateinit var blame: ImageView

    /** The content view */
    private lateinit var content: ImageView

    // Controls when the close button is shown.
    private val setting: Setting

    private val config: FlowConfig

    private val internal: FlowInternal

    /** To store delayed refresh actions. */
    private val refreshActionQueue = LinkedList<OfferFlowIcon>()

    /** Whether the delayed refresh is forced. */
    private var isDelayedForce = false

    /**
     * This tracks whether the window is VISIBLE. It starts true, so refresh calls made before the
     * first visibility callback load at once.
     */
    private var isVisible = true

    constructor(
        pContext: Context, templateId: Int, setting: Setting, config: FlowConfig, internal: FlowInternal,
    ) : super(pContext, templateId) {
        this.setting = setting
        this.config = config
        this.internal = internal
    }

    /**
     * This must run before light, halfHidden or refresh, because they use the lateinit views.
     * close and blame are built before parseTemplate because the layout methods set blame's
     * background and close's margin.
     */
    override fun initView() {
        close = ImageView(context).apply {
            id = R.id.roulax_flowicon_close
            layoutParams = LayoutParams(
                DimensionUtil.dp2px(context, 15F),
                DimensionUtil.dp2px(context, 15F)
            ).apply {
                startToStart = R.id.roulax_flowicon_placeholder
                endToEnd = R.id.roulax_flowicon_placeholder
            }
            Glide.with(context).load(R.drawable.roulax_flowicon_temp1_close).into(this)
            contentDescription = context.getString(R.string.roulax_close)
            setOnClickListener(object : SingleClickListener() {
                override fun onSingleClick(v: View?) {
                    onCloseListener?.invoke()
                }
            })
            visibility = GONE
            // Hidden at first; unless the delay is -1,
            // shown after closeButtonDelayTime seconds
            if (setting.closeButtonDelayTime != -1) {
                // The delay is in seconds, so a closeButtonDelayTime of 3 shows the button after
                // 3000 ms.
                postDelayed({
                    visibility = VISIBLE
                }, setting.closeButtonDelayTime * 1000L)
            }
        }

        // 1x1 anchor for the close button, aligned with blame
        val placeholder = View(context).apply {
            id = R.id.roulax_flowicon_placeholder
            layoutParams = LayoutParams(1, 1).apply {
                topToTop = R.id.roulax_flowicon_blame
                bottomToBottom = R.id.roulax_flowicon_blame
                marginEnd = DimensionUtil.dp2px(context, 10F)
                topMargin = DimensionUtil.dp2px(context, 3F)
            }
        }

        blame = ImageView(context).apply {
            id = R.id.roulax_flowicon_blame
            // blame takes the full configured size and is centered horizontally in the template.
            // The content sizes below are derived from the same width and height.
            layoutParams = LayoutParams(config.width, config.height).apply {
                endToEnd = R.id.roulax_flowicon_template
                startToStart = R.id.roulax_flowicon_template
            }
            setOnClickListener(object : SingleClickListener(0L) {
                override fun onSingleClick(v: View?) {
                    onClickListener?.invoke()
                }
            })
        }

        // Builds the content view for the template id
        parseTemplate()

        // Views are added after parseTemplate(), which creates content.
        addView(placeholder)
        addView(close)
        addView(blame)
        addView(content)
        // This sets every view to alpha 1. It needs content, so it cannot move before
        // parseTemplate.
        light()
    }

    override fun halfHidden() {
        super.halfHidden()
        // All three views dim to alpha 0.6 together, and light restores them to 1.
        close.alpha = 0.6F
        blame.alpha = 0.6F
        content.alpha = 0.6F
    }

    override fun light() {
        super.light()

        // cancel hidden
        close.alpha = 1F
        blame.alpha = 1F
        content.alpha = 1F
    }

    override fun isCircleTemplate() {
        blame.setBackgroundResource(R.drawable.roulax_flowicon_temp1_blame)
        content = ImageView(context).apply {
            id = R.id.roulax_flowicon_content
            // content is the configured size less 4dp plus 2px. For example, width 120 at density
            // 2 gives 120 - 8 + 2 = 114. All four constraints center it on blame, so a thin ring
            // of blame's background stays visible.
            layoutParams = LayoutParams(
                config.width - DimensionUtil.dp2px(context, 2F * 2) + 2,
                config.height - DimensionUtil.dp2px(context, 2F * 2) + 2
            ).apply {
                startToStart = R.id.roulax_flowicon_blame
                topToTop = R.id.roulax_flowicon_blame
                bottomToBottom = R.id.roulax_flowicon_blame
                endToEnd = R.id.roulax_flowicon_blame
            }
        }
    }

    override fun isDefaultTemplate() {
        content = ImageView(context).apply {
            id = R.id.roulax_flowicon_content
            layoutParams = LayoutParams(
                config.width,
                config.height
            ).apply {
                endToEnd = R.id.roulax_flowicon_template
                startToStart = R.id.roulax_flowicon_template
            }
        }
    }

    override fun isNoOutlineRectTemplate() {
        content = ImageView(context).apply {
            id = R.id.roulax_flowicon_content
            layoutParams = LayoutParams(
                config.width,
                config.height
            ).apply {
                endToEnd = R.id.roulax_flowicon_template
                startToStart = R.id.roulax_flowicon_template
            }
        }
        (close.layoutParams as LayoutParams).apply {
            this.bottomMargin = DimensionUtil.dp2px(context, 3F)
        }
    }

    override fun isRectTemplate() {
        blame.setBackgroundResource(R.drawable.roulax_flowicon_temp2_blame)
        content = ImageView(context).apply {
            id = R.id.roulax_flowicon_content
            // Width shrinks by 2dp and height by 4dp: 120x120 at density 2 gives 116x112. With the
            // 2dp start margin and the end and bottom tied to blame, blame shows as a 2dp strip at
            // the start and 4dp at the top.
            layoutParams = LayoutParams(
                config.width - DimensionUtil.dp2px(context, 2F),
                config.height - DimensionUtil.dp2px(context, 2F * 2)
            ).apply {
                startToStart = R.id.roulax_flowicon_template
                marginStart = DimensionUtil.dp2px(context, 2F)
                endToEnd = R.id.roulax_flowicon_blame
                bottomToBottom = R.id.roulax_flowicon_blame
            }
            // Stretch the image to fill the content view
            scaleType = ImageView.ScaleType.FIT_XY
        }
        (close.layoutParams as LayoutParams).apply {
            this.bottomMargin = DimensionUtil.dp2px(context, 3F)
        }
    }

    /**
     * Both steps run inside content.post, so they happen on the view's message queue after refresh
     * returns. onRefresh is called right after the load is requested.
     */
    private fun realRefresh(offerFlowIcon: OfferFlowIcon, force: Boolean) {
        content.post {
            content.loadImage(offerFlowIcon.image)
            onRefreshListener?.onRefresh(force)
        }
    }

    // While the window is not visible, only the latest refresh is kept
    // and it runs once the window becomes visible again.

    /**
     * Refresh template
     *
     * @param offerFlowIcon The data of offer flow icon
     * @param force Whether the refresh is forced
     */
    override fun refresh(offerFlowIcon: OfferFlowIcon, force: Boolean) {
        RXLogUtil.d("refresh\uff1a$isVisible")
        if (!isVisible) {
            // Clearing before offer keeps at most one pending icon, and the last force flag wins.
            // For example, refresh(A, true) then refresh(B, false) while hidden leaves only B,
            // which later runs with force false.
            refreshActionQueue.clear()
            refreshActionQueue.offer(offerFlowIcon)
            isDelayedForce = force
            return
        }
        realRefresh(offerFlowIcon, force)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // poll removes the pending icon so it runs only once. A VISIBLE change leads to either the
        // pending refresh or onWindowVisible, never both.
        if (visibility == VISIBLE) {
            // Run the pending refresh if there is one, otherwise notify the listener
            refreshActionQueue.poll()?.let { action ->
                realRefresh(action, isDelayedForce)
            } ?: run {
                onRefreshListener?.onWindowVisible(visibility)
            }
        }
        // The flag is updated after the pending work is handled. INVISIBLE and GONE both count as
        // hidden, so later refresh calls are queued until VISIBLE returns.
        isVisible = visibility == VISIBLE
    }
}
