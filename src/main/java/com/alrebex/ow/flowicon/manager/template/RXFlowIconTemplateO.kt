/*
 * Concrete flow icon template with a backdrop image, a content image layered over it and a close
 * button that starts hidden. initView builds the close button, a 1x1 anchor view and the backdrop,
 * then lets parseTemplate create the content view for the chosen shape. It then adds all four
 * children and queues the image load on the content view. light and halfHidden switch all three
 * images between full and 0.6 alpha.
 */
package com.alrebex.ow.flowicon.manager.template

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alrebex.open.R
import com.alrebex.out.ow.flowicon.OWFlowConfig
import com.alrebex.ow.flowicon.manager.internal.InternalController
import com.alrebex.ow.tools.DebounceClickListener
import com.alrebex.rcommonlib.ext.dpToPx
import com.bumptech.glide.Glide

@SuppressLint("ViewConstructor")
internal class RXFlowIconTemplateO(
    pContext: Context,
    templateId: Int,
    private val config: OWFlowConfig,
    private val internal: InternalController
) : RXFlowIconBaseTemplate(pContext, templateId) {
    /**
     * These are set only in initView, with content set through parseTemplate, so calling light,
     * halfHidden or a shape hook earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var close: ImageView
    private lateinit var blame: ImageView
    private lateinit var content: ImageView

    override fun initView(contentImg:String) {
        close = ImageView(context).apply {
            id = R.id.roulax_ow_flowicon_close
            layoutParams = LayoutParams(
                context.dpToPx(15F),
                context.dpToPx(15F)
            ).apply {
                startToStart = R.id.roulax_ow_flowicon_placeholder
                endToEnd = R.id.roulax_ow_flowicon_placeholder
            }
            Glide.with(context)
                .load(R.drawable.roulax_ow_flowicon_temp1_close)
                .into(this)
            contentDescription = context.getString(R.string.roulax_close)

            setOnClickListener(object : DebounceClickListener() {
                override fun onSingleClick(v: View?) {
                    onCloseListener?.invoke()
                }
            })
            visibility = GONE
        }


        val placeholder = View(context).apply {
            id = R.id.roulax_ow_flowicon_placeholder
            // A 1x1 pixel anchor centred vertically on the backdrop, and its margins shift where
            // the close button sits.
            layoutParams = LayoutParams(
                1,1
            ).apply {
                topToTop = R.id.roulax_ow_flowicon_blame
                bottomToBottom = R.id.roulax_ow_flowicon_blame
                marginEnd = context.dpToPx(10F)
                topMargin = context.dpToPx(3F)
            }
        }



        ImageView(context).apply {
            id = R.id.roulax_ow_flowicon_blame
            layoutParams = LayoutParams(
                config.width,
                config.height
            ).apply {
                endToEnd = R.id.roulax_ow_flowicon_template
                startToStart = R.id.roulax_ow_flowicon_template
            }

            // The content image drawn over the backdrop has no listener and is not clickable, so
            // taps on it fall through to this view.
            setOnClickListener(object : DebounceClickListener(0L) {
                override fun onSingleClick(v: View?) {
                    onClickListener?.invoke()
                }
            })

        }.also {
            blame =it
        }

        // Must run before addView(content), because this call is what assigns content.
        parseTemplate()

        // Later children draw on top, so content sits over the backdrop.
        addView(placeholder)
        addView(close)
        addView(blame)
        addView(content)

        // post defers the load until the view runs its queued work after being attached, instead
        // of loading inside initView.
        content.post {
            content.loadImage(contentImg)
        }

        // Starts the template fully opaque.
        light()
    }

    override fun isCircleTemplate() {
        // Only the circle shape sets a backdrop drawable.
        blame.setBackgroundResource(R.drawable.roulax_ow_flowicon_temp1_blame)
        content = ImageView(context).apply {
            id = R.id.roulax_ow_flowicon_content
            layoutParams = LayoutParams(
                (config.width - context.dpToPx(4F) + 2) ,
                (config.height - context.dpToPx(4F) + 2) ,
            ).apply {
                topToTop = R.id.roulax_ow_flowicon_blame
                bottomToBottom = R.id.roulax_ow_flowicon_blame
                startToStart = R.id.roulax_ow_flowicon_blame
                endToEnd = R.id.roulax_ow_flowicon_blame
            }
        }
    }

    override fun isDefaultTemplate() {
        content = ImageView(context).apply {
            id = R.id.roulax_ow_flowicon_content
            layoutParams = LayoutParams(
                config.width,
                config.height
            ).apply {
                // The content view has the same size and horizontal constraints as the backdrop,
                // so it covers the backdrop.
                endToEnd = R.id.roulax_ow_flowicon_template
                startToStart = R.id.roulax_ow_flowicon_template
            }
        }
    }

    override fun halfHidden() {
        super.halfHidden()
        close.alpha = 0.6F
        blame.alpha = 0.6F
        content.alpha = 0.6F
    }

    override fun light() {
        super.light()
        close.alpha = 1F
        blame.alpha = 1F
        content.alpha = 1F
    }
}
