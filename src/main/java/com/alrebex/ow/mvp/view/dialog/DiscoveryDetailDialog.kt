/*
 * Builds a full-screen overlay for one discovery item. It inflates its layout into itself, fills
 * in the icon, name and reward text, picks a task list adapter by task type, and wires the close
 * and play-now buttons. The caller creates it and must then call attachToActivity to place it over
 * the activity's content. showLoading and hideLoading toggle an animated indicator inside the
 * inflated layout. A play-now tap first sends a tracking event, then hands the item and its index
 * to a lazily created presenter.
 */
package com.alrebex.ow.mvp.view.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrebex.ow.core.manager.CountdownConfig
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.DiscoveryItem
import com.alrebex.ow.mvp.presenter.DiscoveryPresenter
import com.alrebex.ow.mvp.presenter.impl.DiscoveryPresenterImpl
import com.alrebex.ow.mvp.view.DiscoveryView
import com.alrebex.ow.mvp.view.fragment.adapter.EventTaskListAdapter
import com.alrebex.ow.mvp.view.fragment.adapter.TimeTaskListAdapter
import com.alrebex.ow.tools.DebounceClickListener
import com.alrebex.ow.track.OWTracker
import com.alrebex.ow.widget.CustomStyleTextView
import com.alrebex.open.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.alrebex.rcommonlib.utils.DensityUtils

@SuppressLint("ViewConstructor")
class DiscoveryDetailDialog(
    private val activity: Activity,
    discoveryView: DiscoveryView,
    discoveryItem: DiscoveryItem,
    owConfig: OWConfig,
    index: Int
) : FrameLayout(activity) {

    /**
     * Created on first access, and the only access is the play-now click, so an overlay that is
     * just opened and closed never builds a presenter.
     */
    private val mDiscoveryPresenter: DiscoveryPresenter<DiscoveryView> by lazy {
       DiscoveryPresenterImpl(discoveryView, owConfig)
    }

    init {
        // Because a root is passed, inflate attaches the layout and returns that root, so
        // containerView is this FrameLayout itself. The close handler below therefore removes the
        // whole overlay.
        val containerView =
            inflate(activity, R.layout.roulax_wall_dialog_task_detail, this)
        containerView.setOnClickListener {
            //Perform nothing, just intercept the click event.
        }
        // app icon
        val ivAppIcon = containerView.findViewById<ImageView>(R.id.roulax_task_detail_appicon)
        // The 7dp corner radius is converted to pixels for the current screen density before
        // rounding the icon.
        Glide.with(activity)
            .load(discoveryItem.iconUrl)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(DensityUtils.dp(activity, 7f))))
            .into(ivAppIcon)
        // app name
        containerView.findViewById<TextView>(R.id.roulax_task_detail_name).apply {
            text = discoveryItem.name
        }
        // vc icon and total reward
        val ivVcIcon =
            containerView.findViewById<ImageView>(R.id.roulax_task_detail_totalreward_icon)
        // setting is nullable; when it is null the currency icon is never loaded and the reward
        // text below falls back to an empty currency name.
        owConfig.setting?.apply {
            Glide.with(activity).load(vcIcon).into(ivVcIcon)
        }
        containerView.findViewById<CustomStyleTextView>(R.id.roulax_task_detail_totalreward_text)
            .apply {
                // The resource format string receives reward and currency name as its two
                // arguments. The same reward, as text, is then passed to setBoldContent, and build
                // is called last in the chain.
                val content =
                    String.format(
                        activity.getString(R.string.roulax_up_to), discoveryItem.reward,
                        owConfig.setting?.vcName ?: ""
                    )
                setContent(content)
                    .setBoldContent(discoveryItem.reward.toString())
                    .build()
            }

        // close btn
        containerView.findViewById<ImageView>(R.id.roulax_task_detail_close).setOnClickListener {
            // parent is null once the overlay has been removed or was never attached, so a
            // repeated close tap does nothing. The cast assumes a ViewGroup parent, which
            // addContentView provides.
            val parent = containerView.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(containerView)
            }
        }

        // task list
        val rvTaskList = containerView.findViewById<RecyclerView>(R.id.roulax_task_detail_rv)
        // Only taskType 1 uses the time-based adapter fed from timeTasks; every other value,
        // including unknown ones, uses the event adapter fed from eventTasks.
        val adapter = when (discoveryItem.taskType) {
            1 -> {
                TimeTaskListAdapter(activity, owConfig).apply {
                    setData(discoveryItem.timeTasks)
                }
            }

            else -> {
                EventTaskListAdapter(activity, owConfig).apply {
                    setData(discoveryItem.eventTasks)
                }
            }
        }
        rvTaskList.adapter = adapter

        containerView.findViewById<View>(R.id.roulax_task_detail_layout_playnow).apply {
            setOnClickListener(object : DebounceClickListener() {
                override fun onSingleClick(v: View?) {
                    // The click is tracked before the presenter call, so the event is logged
                    // whatever the request does afterwards.
                    trackPlayNowClick(index, discoveryItem, owConfig)
                    mDiscoveryPresenter.requestPlayNow(
                        activity,
                        2,
                        index,
                        discoveryItem
                    )
                }
            })
        }
    }

    /**
     * Adds the overlay on top of the activity's existing content, filling it in both directions.
     * In this class the only removal path is the close button.
     */
    fun attachToActivity() {
        activity.addContentView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun showLoading() {
        // The indicator is looked up in the inflated layout on every call rather than cached.
        val ivLoading = findViewById<ImageView>(R.id.roulax_task_detail_loading)
        ivLoading.visibility = View.VISIBLE
        val anim = AnimationUtils.loadAnimation(context, R.anim.roulax_wall_loading_temp1)
        // A linear interpolator replaces the resource's own, so the animation runs at a constant
        // rate while looping.
        anim.interpolator = LinearInterpolator()
        ivLoading.startAnimation(anim)
    }

    fun hideLoading() {
        val ivLoading = findViewById<ImageView>(R.id.roulax_task_detail_loading)
        // The animation is cleared before hiding, so it does not keep running on a gone view.
        ivLoading.clearAnimation()
        ivLoading.visibility = View.GONE
    }

    fun trackPlayNowClick(
        position: Int,
        discoveryItem: DiscoveryItem,
        owConfig: OWConfig
    ) {
        val unitId = owConfig.unitId
        val resourceId = owConfig.resourceId
        val extMap = mutableMapOf<String, Any?>()
        extMap.put("task_id", discoveryItem.taskId)
        extMap.put("offer_id", discoveryItem.offerId)
        // card_id is 1-based: item index 0 is sent as 1, index 4 as 5.
        extMap.put("card_id", position + 1)
        extMap.put(
            "limittime_type",
            if (CountdownConfig.isLimitTimeType()) 0 else 1
        )
        extMap.put("tasktype", discoveryItem.taskType)
        OWTracker.track(
            "ow_hp_task_dt_botton_click",
            unitId,
            resourceId,
            extMap
        )
    }
}
