/*
 * Floats the offer-wall icon as a ParentFrameLayout that holds an RXFlowIconTemplateO inside the
 * activity's content view. The icon is added INVISIBLE and is only placed, shown, reported and
 * pinged once its layout callback fires. Touches reach onTouch through TouchInterceptor; a drag
 * moves the icon within the content view and snaps it to the nearer side. halfHideTask is
 * cancelled on every touch down and rescheduled after every lift and every show. parent and
 * template hold the icon currently shown, and a null parent means nothing is shown.
 */
package com.alrebex.ow.flowicon

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alrebex.RXError
import com.alrebex.cache.database.entity.OfferOWFlowIcon
import com.alrebex.cache.database.entity.Setting
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.ow.flowicon.OWFlowConfig
import com.alrebex.out.ow.flowicon.RXOWFlowIconAd
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.core.manager.OWManager
import com.alrebex.ow.core.manager.OWUnitManager
import com.alrebex.ow.flowicon.manager.ParentFrameLayout
import com.alrebex.ow.flowicon.manager.internal.InternalController
import com.alrebex.ow.flowicon.manager.internal.TouchInterceptor
import com.alrebex.ow.flowicon.manager.template.RXFlowIconBaseTemplate
import com.alrebex.ow.flowicon.manager.template.RXFlowIconTemplateO
import com.alrebex.rcommonlib.tools.TimerUtil
import kotlin.math.abs

/**
 * The offer-wall flow icon: a floating icon over the activity's content, placed by the OWFlowConfig
 * (or the unit's Setting), dragged when enabled, half hidden after [Setting.halfHidden] idle seconds;
 * a tap opens the offer wall. Callable from any thread.
 */
internal class OWFlowIconAd(
    private val offer: OfferOWFlowIcon,
    private val setting: Setting
) : RXOWFlowIconAd, InternalController {

    private val adInfo = RXAdInfo(offer.unitId)

    /**
     * Main-thread handler, used only for the half-hide delay.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var config: OWFlowConfig? = null

    private var parent: ParentFrameLayout? = null

    private var template: RXFlowIconBaseTemplate? = null

    /**
     * shouldConsumeTouch returns this, so a touch counts as consumed only while a drag is going
     * on.
     */
    private var dragging = false
    /**
     * Raw finger position and icon x/y at ACTION_DOWN; every move is an offset from these.
     */
    private var downX = 0f
    private var downY = 0f
    private var startX = 0f
    private var startY = 0f

    /**
     * template is read when the task runs, so after dismiss has cleared it the task does nothing.
     */
    private val halfHideTask = Runnable { template?.halfHidden() }

    override fun unitId(): String = offer.unitId

    override fun shouldConsumeTouch(): Boolean = dragging

    override fun setOWFlowConfig(config: OWFlowConfig) {
        this.config = config
    }

    override fun show(activity: Activity) {
        TimerUtil.runOnMainThread { showOnMain(activity) }
    }

    override fun hide() {
        TimerUtil.runOnMainThread {
            // With nothing shown this is a no-op and onHide is not reported.
            val layout = parent ?: return@runOnMainThread
            handler.removeCallbacks(halfHideTask)
            layout.visibility = View.GONE
            config?.flowEventListener?.onHide(adInfo)
        }
    }

    override fun dismiss() {
        TimerUtil.runOnMainThread {
            handler.removeCallbacks(halfHideTask)
            // Clearing parent and template before the removal makes the next show build a new
            // icon.
            val layout = parent ?: return@runOnMainThread
            parent = null
            template = null
            // ParentFrameLayout reports onDismiss once detached
            (layout.parent as? ViewGroup)?.removeView(layout)
        }
    }

    private fun showOnMain(activity: Activity) {
        // Without a config, a default one is built and kept.
        val flowConfig = config ?: OWFlowConfig.Builder().build().also { config = it }
        val listener = flowConfig.flowEventListener
        // shown on another activity: leave it there and place a new icon on this one
        parent?.takeIf { it.context !== activity }?.let { dismiss() }
        // An icon already on this activity is only made visible again; onShow fires and the
        // half-hide timer restarts only if it was hidden.
        parent?.let {
            if (it.visibility != View.VISIBLE) {
                it.visibility = View.VISIBLE
                listener?.onShow(adInfo)
                scheduleHalfHide()
            }
            return
        }
        val content = activity.findViewById<ViewGroup?>(android.R.id.content)
        // A missing content view or a finishing activity reports both onCreateError and
        // onShowFailure with ERROR_CODE_AD_CREATE.
        if (content == null || activity.isFinishing) {
            val error = RXError(RXError.ERROR_CODE_AD_CREATE, "Flow icon has no activity content to show in")
            listener?.onCreateError(adInfo, error)
            listener?.onShowFailure(adInfo, error)
            return
        }
        // A non-numeric offerWallTemplate falls back to DEFAULT_TEMPLATE.
        val templateId = offer.offerWallTemplate.toIntOrNull() ?: RXFlowIconBaseTemplate.DEFAULT_TEMPLATE
        val layout = ParentFrameLayout(activity, flowConfig, this)
        val iconTemplate = RXFlowIconTemplateO(activity, templateId, flowConfig, this)
        iconTemplate.initView(offer.imageUrl)
        iconTemplate.onClickListener = { onIconClick(activity) }
        iconTemplate.onCloseListener = { dismiss() }
        layout.addView(iconTemplate)
        layout.touchListener = TouchInterceptor { onTouch(layout, content, it) }
        // Placing needs measured sizes, so visibility, onShow, the impression pings and the
        // half-hide timer all wait for this callback.
        layout.layoutListener = ParentFrameLayout.LayoutListener {
            place(layout, content, flowConfig)
            layout.visibility = View.VISIBLE
            listener?.onShow(adInfo)
            HttpClient.pingAll(offer.unitImpressionUrl)
            scheduleHalfHide()
        }
        // INVISIBLE keeps the icon in layout, so it gets a size, while hiding it until it is
        // placed.
        layout.visibility = View.INVISIBLE
        content.addView(
            layout,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        parent = layout
        template = iconTemplate
        // onCreated fires right after the icon is added, before onShow from the layout callback.
        listener?.onCreated(adInfo)
    }

    /**
     * An absolute location wins over a percent one, which wins over the Setting's positionX/Y.
     * Percents scale the free room in integer math: content 1080 wide with an icon 120 wide gives
     * maxX 960, and 50 percent gives x 480. The result is clamped into 0..max.
     */
    private fun place(layout: View, content: ViewGroup, flowConfig: OWFlowConfig) {
        val maxX = (content.width - layout.width).coerceAtLeast(0)
        val maxY = (content.height - layout.height).coerceAtLeast(0)
        val (x, y) = when {
            flowConfig.customAbsoluteLocation -> flowConfig.absoluteLocation
            flowConfig.customPercentLocation -> Pair(
                maxX * flowConfig.percentLocation.first / 100,
                maxY * flowConfig.percentLocation.second / 100
            )
            else -> Pair(
                maxX * setting.positionX.coerceIn(0, 100) / 100,
                maxY * setting.positionY.coerceIn(0, 100) / 100
            )
        }
        layout.x = x.coerceIn(0, maxX).toFloat()
        layout.y = y.coerceIn(0, maxY).toFloat()
    }

    private fun onTouch(layout: View, content: ViewGroup, event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = false
                downX = event.rawX
                downY = event.rawY
                startX = layout.x
                startY = layout.y
                handler.removeCallbacks(halfHideTask)
                template?.light()
            }
            MotionEvent.ACTION_MOVE -> {
                // Dragging is off when the config says false or the Setting's dragEnable is 0; a
                // missing config does not block it.
                if (config?.dragEnable == false || setting.dragEnable == 0) return
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                val slop = ViewConfiguration.get(layout.context).scaledTouchSlop
                // Movement within the touch slop leaves dragging false, so the gesture stays a
                // tap.
                if (!dragging && (abs(dx) > slop || abs(dy) > slop)) {
                    dragging = true
                }
                if (dragging) {
                    val maxX = (content.width - layout.width).coerceAtLeast(0).toFloat()
                    val maxY = (content.height - layout.height).coerceAtLeast(0).toFloat()
                    layout.x = (startX + dx).coerceIn(0f, maxX)
                    layout.y = (startY + dy).coerceIn(0f, maxY)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    val maxX = (content.width - layout.width).coerceAtLeast(0).toFloat()
                    // The icon snaps by its centre: content 1080 with an icon 120 at x 400 has
                    // centre 460 < 540, so x becomes 0.
                    layout.x = if (layout.x + layout.width / 2f < content.width / 2f) 0f else maxX
                }
                // Every lift restarts the half-hide countdown that ACTION_DOWN cancelled.
                scheduleHalfHide()
            }
        }
    }

    private fun scheduleHalfHide() {
        handler.removeCallbacks(halfHideTask)
        // halfHidden is in seconds, and 0 or less turns half hiding off, e.g. 5 posts the task
        // after 5000 ms.
        if (setting.halfHidden > 0) {
            handler.postDelayed(halfHideTask, setting.halfHidden * 1000L)
        }
    }

    /**
     * Reports the click, pings the notice URLs, then opens the wall with a config built for the
     * flow-icon ad type.
     */
    private fun onIconClick(activity: Activity) {
        config?.flowEventListener?.onClick(adInfo)
        HttpClient.pingAll(offer.unitNoticeUrl)
        RXWallImpl.getInstance().startOfferWall(
            activity,
            OWManager.createConfig(offer, OWUnitManager.AD_TYPE_FLOW_ICON)
        )
    }
}
