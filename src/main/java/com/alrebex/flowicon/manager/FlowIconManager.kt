/*
 * Runs one flow icon view tree at a time on an activity. show() builds an RXFlowIconTemplateO
 * inside a ParentFrameLayout added to the activity's content view, place() positions it, and
 * dismiss() removes both. The layout gets this manager as its TouchListener and as FlowInternal;
 * isInterceptTouch() reports true once a move passes the touch slop. A main-thread Handler runs
 * halfHiddenAction, which slides an idle icon at the edge half off screen, and touches, placements
 * and refreshes reschedule it. Clicking a lit icon opens the offer through ClickHandler and counts
 * the click in the database; when setting.arEnable is 1, IconLoadTask then fetches the next offer,
 * which replaces offer and refreshes the template.
 */
package com.alrebex.flowicon.manager

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.FlowIconDao
import com.alrebex.cache.database.entity.OfferFlowIcon
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.entity.Template
import com.alrebex.click.ClickHandler
import com.alrebex.core.interactivead.listener.WebBrowserListener
import com.alrebex.flowicon.IconLoadTask
import com.alrebex.flowicon.manager.internal.FlowInternal
import com.alrebex.flowicon.manager.internal.RefreshListener
import com.alrebex.flowicon.manager.internal.TouchListener
import com.alrebex.flowicon.manager.template.RXFlowIconTemplateO
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.flowicon.FlowConfig
import com.alrebex.rcommonlib.tools.TimerUtil
import kotlin.math.abs

/**
 * Places the flow icon on an activity and runs it: drag, half hiding at the edge,
 * click, close and the refresh to the next offer. Every method runs on the main thread.
 */
internal class FlowIconManager(
    private var offer: OfferFlowIcon,
    private val setting: Setting,
    private val templateId: Int,
) : FlowInternal, TouchListener, RefreshListener {

    /**
     * The unit id is fixed from the first offer; later offers replace offer but never this value.
     */
    override val unitId: String = offer.unitId

    /**
     * Null until show() passes its checks; place(), drag and the listener calls return early or do
     * nothing while it is null, and dismiss() leaves it set.
     */
    private var config: FlowConfig? = null

    private var parentLayout: ParentFrameLayout? = null

    private var template: RXFlowIconTemplateO? = null

    /**
     * Bound to the main looper, so halfHiddenAction runs on the main thread alongside the touch
     * handling.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the pending half hide.
     */
    private val halfHiddenAction = Runnable { halfHidden() }

    private var isDragging = false

    /**
     * The down point feeds the slop test; the last point feeds the per-move delta.
     */
    private var downRawX = 0F
    private var downRawY = 0F
    private var lastRawX = 0F
    private var lastRawY = 0F

    /** The shown offer has been clicked and waits for the next one */
    private var clicked = false

    /**
     * Keeps one IconLoadTask at a time; it is cleared on the main thread by either callback.
     */
    private var loadingNext = false

    /**
     * Built on each read, so after a refresh it carries the new offer's price.
     */
    private val adInfo: RXAdInfo
        get() = RXAdInfo(unitId, offer.price)

    override fun isInterceptTouch(): Boolean = isDragging

    /**
     * A layout already attached to this same activity is only made visible again, reporting onShow
     * through the stored config rather than flowConfig; a layout that is detached or belongs to
     * another activity is dismissed and rebuilt.
     */
    fun show(activity: Activity, flowConfig: FlowConfig) {
        parentLayout?.let { layout ->
            if (layout.parent != null && layout.context === activity) {
                layout.visibility = View.VISIBLE
                config?.flowEventListener?.onShow(adInfo)
                scheduleHalfHidden()
                return
            }
            dismiss()
        }
        val listener = flowConfig.flowEventListener
        // Failures here are reported through flowConfig's listener and leave the stored config
        // unchanged.
        if (activity.isFinishing) {
            listener?.onShowFailure(adInfo, RXError(RXError.ERROR_CODE_AD_RENDER, "Activity is finishing"))
            return
        }
        val content = activity.findViewById<ViewGroup?>(android.R.id.content)
        if (content == null) {
            listener?.onShowFailure(adInfo, RXError(RXError.ERROR_CODE_AD_RENDER, "Activity has no content view"))
            return
        }
        // Stored before the template is built, so it stays stored even when creation fails below.
        config = flowConfig

        // Any exception from the constructor or initView becomes onCreateError, and no view is
        // added.
        val iconTemplate = try {
            RXFlowIconTemplateO(activity, templateId, setting, flowConfig, this).apply {
                onRefreshListener = this@FlowIconManager
                onClickListener = { onIconClick() }
                onCloseListener = { dismiss() }
                initView()
            }
        } catch (e: Exception) {
            listener?.onCreateError(adInfo, RXError(RXError.ERROR_CODE_AD_CREATE, e.message ?: "Flow icon create failed"))
            return
        }
        listener?.onCreated(adInfo)

        val layout = ParentFrameLayout(activity, flowConfig, this).apply {
            touchListener = this@FlowIconManager
            // Each time the layout calls its LayoutListener, place() runs again, so percent
            // positions use the measured size once it exists.
            layoutListener = ParentFrameLayout.LayoutListener { place() }
            addView(iconTemplate)
        }
        template = iconTemplate
        parentLayout = layout
        // Wrap-content params; the position comes from the x and y set by place(), not from
        // margins.
        content.addView(
            layout,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        place()
        iconTemplate.refresh(offer, false)
        listener?.onShow(adInfo)
    }

    /**
     * Keeps the views and config, so a later show() on the same activity only makes it visible
     * again; the pending half hide is cancelled so it cannot move a hidden icon.
     */
    fun hide() {
        val layout = parentLayout ?: return
        handler.removeCallbacks(halfHiddenAction)
        layout.visibility = View.GONE
        config?.flowEventListener?.onHide(adInfo)
    }

    /**
     * Removes the icon; the [ParentFrameLayout] reports onDismiss when it leaves the window.
     */
    fun dismiss() {
        // Cancelled before the early return, so a pending half hide stops even when no layout
        // exists.
        handler.removeCallbacks(halfHiddenAction)
        val layout = parentLayout ?: return
        // Fields are cleared before removal, so anything the removal triggers finds no layout and
        // returns early.
        parentLayout = null
        template = null
        // A new layout must not start out intercepting touches from a drag left unfinished.
        isDragging = false
        (layout.parent as? ViewGroup)?.removeView(layout)
    }

    /**
     * Puts the icon at the location of the config (absolute, else percent), else at the Setting's position.
     */
    private fun place() {
        val layout = parentLayout ?: return
        val container = layout.parent as? View ?: return
        val flowConfig = config ?: return
        // Absolute location wins over percent location and is not clamped; percent location wins
        // over the Setting's position.
        if (flowConfig.customAbsoluteLocation) {
            layout.x = flowConfig.absoluteLocation.first.toFloat()
            layout.y = flowConfig.absoluteLocation.second.toFloat()
        } else {
            val (xPercent, yPercent) = if (flowConfig.customPercentLocation) {
                flowConfig.percentLocation
            } else {
                Pair(setting.positionX, setting.positionY)
            }
            // Example: container 1080 wide, icon 200, xPercent 50 gives (1080 - 200) * 50 / 100 =
            // 440; yPercent 0 gives 0, raised to the status bar height when immersion is on.
            layout.x = ((container.width - iconWidth()) * xPercent / 100F).coerceAtLeast(0F)
            layout.y = ((container.height - iconHeight()) * yPercent / 100F).coerceAtLeast(topBound(layout.context))
        }
        // A half hide is scheduled only when the result lies on an edge, for example xPercent 0 or
        // 100.
        scheduleHalfHidden()
    }

    override fun onTouch(event: MotionEvent) {
        val layout = parentLayout ?: return
        when (event.actionMasked) {
            // Each gesture starts afresh: the pending half hide stops and drag state resets.
            MotionEvent.ACTION_DOWN -> {
                handler.removeCallbacks(halfHiddenAction)
                isDragging = false
                downRawX = event.rawX
                downRawY = event.rawY
                lastRawX = event.rawX
                lastRawY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                // With dragging off, moves are ignored and isDragging stays false, so the children
                // get the touch and can see a tap.
                if (!isDragEnable()) {
                    return
                }
                if (!isDragging) {
                    val slop = ViewConfiguration.get(layout.context).scaledTouchSlop
                    // Example: with a slop of 24 px, a move of 10 px in x and 20 px in y stays a
                    // tap, while 30 px in either axis starts the drag.
                    if (abs(event.rawX - downRawX) < slop && abs(event.rawY - downRawY) < slop) {
                        return
                    }
                    isDragging = true
                    // A dimmed icon lights up as a drag starts, and the idle callback hears false.
                    if (template?.isLight == false) {
                        template?.light()
                        config?.flowIdelCallback?.onIdel(false)
                    }
                }
                val container = layout.parent as? View ?: return
                val top = topBound(layout.context)
                // bottom is kept at or above top, because coerceIn throws when its maximum is
                // below its minimum, as with a container shorter than the icon plus the status
                // bar.
                val bottom = maxOf(top, (container.height - iconHeight()).toFloat())
                // x is not clamped during the drag; stickToEdge moves it back onto an edge on
                // release.
                layout.x += event.rawX - lastRawX
                layout.y = (layout.y + event.rawY - lastRawY).coerceIn(top, bottom)
                lastRawX = event.rawX
                lastRawY = event.rawY
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    isDragging = false
                    stickToEdge()
                }
                // Runs after taps and drags alike; an icon that is not at an edge gets nothing
                // scheduled.
                scheduleHalfHidden()
            }
        }
    }

    /**
     * Both the app's config and the server setting must allow dragging; setting.dragEnable 0 turns
     * it off whatever the config says.
     */
    private fun isDragEnable(): Boolean = config?.dragEnable == true && setting.dragEnable != 0

    /** After a drag the icon goes to the nearest side */
    private fun stickToEdge() {
        val layout = parentLayout ?: return
        val container = layout.parent as? View ?: return
        // Example: container 1080, icon 200: x 300 has its centre at 400 < 540 and goes to 0; x
        // 500 has its centre at 600 and goes to 880.
        layout.x = if (layout.x + iconWidth() / 2F < container.width / 2F) {
            0F
        } else {
            (container.width - iconWidth()).toFloat()
        }
    }

    private fun isAtEdge(): Boolean {
        val layout = parentLayout ?: return false
        val container = layout.parent as? View ?: return false
        // An x past either side also counts, so a half hidden icon is still at an edge.
        return layout.x <= 0F || layout.x >= container.width - iconWidth()
    }

    /** Half hides the icon after Setting.halfHidden seconds at the edge */
    private fun scheduleHalfHidden() {
        handler.removeCallbacks(halfHiddenAction)
        // A halfHidden of 0 or less turns half hiding off; 3 means 3000 ms.
        if (setting.halfHidden > 0 && isAtEdge()) {
            handler.postDelayed(halfHiddenAction, setting.halfHidden * 1000L)
        }
    }

    private fun halfHidden() {
        val layout = parentLayout ?: return
        val container = layout.parent as? View ?: return
        val iconTemplate = template ?: return
        // Skipped when the icon is already dimmed or has left the edge since the delay was
        // scheduled.
        if (!iconTemplate.isLight || !isAtEdge()) {
            return
        }
        // Example: icon 200 wide: on the left x becomes -100; in a 1080 container on the right x
        // becomes 980, so half the icon is off screen.
        layout.x = if (layout.x + iconWidth() / 2F < container.width / 2F) {
            -iconWidth() / 2F
        } else {
            container.width - iconWidth() / 2F
        }
        iconTemplate.halfHidden()
        config?.flowIdelCallback?.onIdel(true)
    }

    /** Brings a half hidden icon back inside the edge */
    private fun restore() {
        val layout = parentLayout ?: return
        val container = layout.parent as? View ?: return
        // A negative x means the icon was hidden on the left; any other x puts it at the right
        // edge.
        layout.x = if (layout.x < 0F) 0F else (container.width - iconWidth()).toFloat()
        template?.light()
        config?.flowIdelCallback?.onIdel(false)
        scheduleHalfHidden()
    }

    private fun onIconClick() {
        val layout = parentLayout ?: return
        val iconTemplate = template ?: return
        // A click on a dimmed icon only brings it back; opening the offer takes a second click.
        if (!iconTemplate.isLight) {
            restore()
            return
        }
        // Captured so the counted offer and the listeners stay those of this click, even if a
        // refresh or a new show replaces them.
        val clickedOffer = offer
        val clickConfig = config
        clickConfig?.flowEventListener?.onClick(adInfo)
        ClickHandler.click(layout.context, clickedOffer, object : WebBrowserListener {
            override fun onInteractiveShowSuccess() {
                TimerUtil.runOnMainThread { clickConfig?.gameListener?.onGameShow(adInfo) }
            }

            override fun onClickInteractive() {
                TimerUtil.runOnMainThread { clickConfig?.gameListener?.onGameStart(adInfo) }
            }

            override fun onRewarded() {
                TimerUtil.runOnMainThread { clickConfig?.flowEventListener?.onRewarded(adInfo) }
            }
        })
        // The count rises on the main thread and is written on a background thread.
        clickedOffer.clickCounts++
        TimerUtil.execute {
            FlowIconDao(SdkCore.getInstance().getDatabase()).updateOfferById(clickedOffer)
        }
        clicked = true
        // clicked stays true until a next offer arrives, which lets onWindowVisible retry after a
        // failed load.
        if (isRefreshEnable()) {
            loadNextOffer(true)
        }
    }

    private fun isRefreshEnable(): Boolean = setting.arEnable == 1

    /**
     * A call made while a load is running is dropped, not queued.
     */
    private fun loadNextOffer(force: Boolean) {
        if (loadingNext) {
            return
        }
        loadingNext = true
        IconLoadTask(unitId, 0.0, object : IconLoadTask.Callback {
            override fun onLoaded(offer: OfferFlowIcon, setting: Setting, template: Template) {
                // IconLoadTask calls back on a background thread; posting keeps every field change
                // on the main thread.
                TimerUtil.post {
                    loadingNext = false
                    clicked = false
                    this@FlowIconManager.offer = offer
                    // The template is null after a dismiss, so offer changes but nothing is
                    // redrawn.
                    this@FlowIconManager.template?.refresh(offer, force)
                }
            }

            override fun onFailed(adInfo: RXAdInfo, error: RXError) {
                TimerUtil.post {
                    // On failure clicked stays true, so the next onWindowVisible tries again.
                    loadingNext = false
                }
            }
        }).execute()
    }

    /** The template shows [offer]: count its impression */
    override fun onRefresh(force: Boolean) {
        // Pings the impression urls of whatever offer is current when the template reports.
        HttpClient.pingAll(offer.impressionUrl)
        scheduleHalfHidden()
    }

    /** Back from the clicked offer: fetch the next one if the last attempt failed */
    override fun onWindowVisible(visibility: Int) {
        // Example: after a click whose load failed, the window becoming visible again retries with
        // force false; after a successful load clicked is false and nothing runs.
        if (clicked && isRefreshEnable()) {
            loadNextOffer(false)
        }
    }

    /**
     * The measured size is preferred; before layout it is 0, so the config size is used, else 0.
     */
    private fun iconWidth(): Int = parentLayout?.width?.takeIf { it > 0 } ?: config?.width ?: 0

    private fun iconHeight(): Int = parentLayout?.height?.takeIf { it > 0 } ?: config?.height ?: 0

    /** With an immersive status bar the content starts under it: keep the icon below */
    private fun topBound(context: Context): Float {
        if (config?.immersionStatusBar != true) {
            return 0F
        }
        // Looks up the platform's status_bar_height dimen by name; when it is not found the bound
        // is 0.
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) context.resources.getDimensionPixelSize(resId).toFloat() else 0F
    }
}
