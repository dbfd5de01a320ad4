/*
 * Displays a list of DiscoveryItem entries in a RecyclerView using two row layouts: itemType 2
 * gets the event layout, and 1 or any other value gets the time layout. getItemViewType passes
 * itemType to onCreateViewHolder, which inflates the matching layout. onBindViewHolder then picks
 * bindTimeViewHolder or bindEventViewHolder by holder class. Both binders fill the reward icons
 * and names from owConfig.setting and route debounced play and detail clicks to the callbacks the
 * host registered. listData is the shared state: setData replaces it, addData appends to it, and
 * exposure calculation reads it together with the recyclerView given at construction.
 */
package com.alrebex.ow.mvp.view.fragment.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrebex.open.R
import com.alrebex.ow.core.manager.ExposureManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.DiscoveryItem
import com.alrebex.ow.tools.DebounceClickListener
import com.alrebex.ow.widget.CustomStyleTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.alrebex.rcommonlib.utils.DensityUtils

/**
 * The recyclerView is kept only so calculateExposure can hand it to the exposure manager along
 * with the current list.
 */
class DiscoveryRecycleViewAdapter(private val owConfig: OWConfig, private val recyclerView: RecyclerView) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holder for the time layout; every view is looked up once here, so binding a recycled row
     * does no further lookups.
     */
    class DiscoveryTimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // 内容图片
        var contentImage: ImageView = itemView.findViewById(R.id.roulax_discovery_item_img)
        // 标题
        var title: TextView = itemView.findViewById(R.id.roulax_discovery_item_name)
        // 总奖励图标
        var totalRewardIcon: ImageView = itemView.findViewById(R.id.roulax_discovery_item_totalreward_icon)
        // 总奖励文本（使用自定义样式TextView）
        var totalRewardText: CustomStyleTextView = itemView.findViewById(R.id.roulax_discovery_item_totalreward_text)
        // 描述
        var desc: TextView = itemView.findViewById(R.id.roulax_discovery_item_desc)
        // 当前任务奖励图标
        var currStepRewardIcon: ImageView = itemView.findViewById(R.id.roulax_item_currtask_reward_per_min_icon)
        // 当前任务奖励数值文本（使用自定义样式TextView）
        var currStepRewardValueText: CustomStyleTextView = itemView.findViewById(R.id.roulax_item_currtask_reward_per_min_num)
        // 当前任务奖励类型描述
        var currStepDescText: TextView = itemView.findViewById(R.id.roulax_item_currtask_reward_per_min_type)
        // 开始按钮文本
        var playNameText: TextView = itemView.findViewById(R.id.roulax_item_currtask_playnow)
        // 开始任务视图
        var playButton: View = itemView.findViewById(R.id.roulax_discovery_task_reward)
        // 播放加载动画
        var playLoading: ImageView = itemView.findViewById(R.id.roulax_item_currtask_loading)
        // 详情
        var toDetailButton: ImageView = itemView.findViewById(R.id.roulax_discovery_item_todetail)
    }

    /**
     * Holder for the event layout; reward type and reward number are separate TextViews here,
     * where the time holder packs both into one styled text.
     */
    class DiscoveryEventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // 内容图片
        var contentImage: ImageView = itemView.findViewById(R.id.roulax_discovery_item_img)
        // 标题
        var title: TextView = itemView.findViewById(R.id.roulax_discovery_item_name_tv)
        // 总奖励图标
        var totalRewardIcon: ImageView = itemView.findViewById(R.id.roulax_discovery_item_coin_iv_2)
        // 总奖励类型
        var totalRewardType: TextView = itemView.findViewById(R.id.roulax_discovery_item_type_tv_1)
        // 总奖励数值
        var totalRewardNum: TextView = itemView.findViewById(R.id.roulax_discovery_item_totalreward_tv)
        // 描述
        var desc: TextView = itemView.findViewById(R.id.roulax_discovery_item_desc_tv)
        // 当前任务奖励图标
        var currStepRewardIcon: ImageView = itemView.findViewById(R.id.roulax_discovery_item_coin_iv_1)
        // 当前任务奖励类型
        var currStepRewardType: TextView = itemView.findViewById(R.id.roulax_discovery_item_type_tv_2)
        // 当前任务奖励数值
        var currStepRewardNum: TextView = itemView.findViewById(R.id.roulax_discovery_item_per_min_tv)
        // 当前任务描述
        var currStepDescText: TextView = itemView.findViewById(R.id.roulax_discovery_item_task_desc_tv)
        // 开始任务视图
        var playButton: View = itemView.findViewById(R.id.roulax_discovery_item_btn)
        // 播放加载动画
        var playLoading: ImageView = itemView.findViewById(R.id.roulax_item_currtask_loading)
        // 详情
        var toDetailButton: ImageView = itemView.findViewById(R.id.roulax_discovery_item_todetail)
    }


    /**
     * The caller's list itself is stored by setData, so later addData calls also grow the caller's
     * list object.
     */
    private var listData = mutableListOf<DiscoveryItem>()
    /**
     * Built on first use, which is whichever exposure method or listener setter runs first.
     */
    private val exposureManager by lazy { ExposureManager<DiscoveryItem>() }
    /**
     * Both callbacks stay null until set, and clicks made before then do nothing.
     */
    private var onItemPlayNowClickListener: ((Int, DiscoveryItem) -> Unit)? = null
    private var onItemToDetailClickListener: ((Int, DiscoveryItem) -> Unit)? = null

    fun setOnItemExposureListener(listener: ExposureManager.ExposureListener<DiscoveryItem>) {
        exposureManager.setListener(listener)
    }

    fun setOnItemPlayNowClickListener(listener: (Int, DiscoveryItem) -> Unit) {
        onItemPlayNowClickListener = listener
    }

    fun setOnItemToDetailClickListener(listener: (Int, DiscoveryItem) -> Unit) {
        onItemToDetailClickListener = listener
    }

    /**
     * Every row is redrawn, since the new list may share nothing with the old one.
     */
    fun setData(data: MutableList<DiscoveryItem>) {
        synchronized(this) {
            this.listData = data
            notifyDataSetChanged()
        }
    }

    /**
     * Example: with 10 items, appending 3 gives start 10, so rows 10 to 12 are reported as
     * inserted; an empty list reports a range of zero rows at the end.
     */
    fun addData(data: List<DiscoveryItem>) {
        synchronized(this) {
            val start = this.listData.size
            this.listData.addAll(data)
            notifyItemRangeInserted(start, data.size)
            notifyItemRangeChanged(start, data.size)
        }
    }

    /**
     * Returns the live list, not a copy; changing it without a notify call leaves the shown rows
     * out of date.
     */
    fun getData() = this.listData

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 1: 时长任务，2: 事件任务，其他按时长任务处理
        return when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.roulax_layout_item_discovery, parent, false)
                DiscoveryTimeViewHolder(view)
            }

            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.roulax_layout_item_discovery_event, parent, false)
                DiscoveryEventViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.roulax_layout_item_discovery, parent, false)
                DiscoveryTimeViewHolder(view)
            }
        }
    }

    override fun getItemCount() = listData.size

    /**
     * Whatever itemType holds arrives as viewType in onCreateViewHolder, so values other than 1
     * and 2 still render with the time layout.
     */
    override fun getItemViewType(position: Int) = listData[position].itemType

    /**
     * Both holder classes come from onCreateViewHolder, so one of the two branches always runs.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val item = listData[position]
        val context = holder.itemView.context

        if (holder is DiscoveryTimeViewHolder) {
            bindTimeViewHolder(context, item, position, holder)
        } else if (holder is DiscoveryEventViewHolder) {
            bindEventViewHolder(context, item, position, holder)
        }
    }


    /**
     * Measures against the same list the adapter is showing, so results line up with adapter
     * positions.
     */
    fun calculateExposure() {
        exposureManager.calculate(recyclerView, listData)
    }

    fun reCalculateExposure() {
        exposureManager.reCalculate()
    }

    fun cancelExposureTask() {
        exposureManager.cancel()
    }

    /**
     * Releases the exposure manager; the host calls this when the screen is torn down.
     */
    fun onDestroy() {
        exposureManager.destroy()
    }

    private fun bindTimeViewHolder(
        context: Context,
        item: DiscoveryItem,
        position: Int,
        holder: DiscoveryTimeViewHolder
    ) {
        // The time layout loads its image with no crop or corner transform, unlike the event
        // layout.
        Glide.with(context)
            .load(item.imageUrl)
            .into(holder.contentImage)

        holder.title.text = item.title
            // If setting is null, both reward icons and the total reward text are left untouched
            // and keep whatever the recycled holder showed before. The total is formatted into
            // roulax_up_to with the currency name, then the number alone is made bold and resized.
            owConfig.setting?.let { setting ->
                Glide.with(context)
                    .load(setting.vcIcon)
                    .into(holder.totalRewardIcon)

                Glide.with(context)
                    .load(setting.vcIcon)
                    .into(holder.currStepRewardIcon)
                holder.totalRewardText.setContent(
                    String.format(
                        context.getString(R.string.roulax_up_to),
                        item.totalReward,
                        setting.vcName
                    )
                ).setBoldContent(item.totalReward.toString())
                    .changeSizeContent(item.totalReward.toString(), 15, true, 11).build()
            }
            holder.desc.text = item.desc
            // Only the first time task is shown; with no tasks, the step reward and its
            // description are not rewritten.
            if (item.timeTasks.size > 0) {
                val task = item.timeTasks[0]
                // Example: rewardNum 50 with setting null gives "50 " (an empty name after the
                // space), and "50" is the part made bold and resized.
                holder.currStepRewardValueText.setContent(
                    task.rewardNum.toString() + ' ' + (owConfig.setting?.vcName ?: "")
                )
                    .setBoldContent(task.rewardNum.toString())
                    .changeSizeContent(task.rewardNum.toString(), 20, false, 12).build()
                holder.currStepDescText.text =
                    String.format(context.getString(R.string.roulax_reward_in_mins), task.minutes)
            }

            // Each bind sets a new listener, so the callback gets the position and item from this
            // bind rather than an earlier row that used the holder.
            holder.playButton.setOnClickListener(object : DebounceClickListener() {
                override fun onSingleClick(v: View) {
                    // 点击事件
                    onItemPlayNowClickListener?.invoke(position, item)
                }
            })

            holder.toDetailButton.setOnClickListener(object : DebounceClickListener() {
                override fun onSingleClick(v: View) {
                    // 点击事件
                    onItemToDetailClickListener?.invoke(position, item)
                }
            })

    }

    private fun bindEventViewHolder(
        context: Context,
        item: DiscoveryItem,
        position: Int,
        holder: DiscoveryEventViewHolder
    ) {
        // 15dp becomes a pixel radius, and the corner arguments round the top-left and top-right
        // corners while the bottom two stay square.
        val radius = DensityUtils.dpToPx(context, 15f).toFloat()
        val transForms = GranularRoundedCorners(radius, radius, 0f, 0f)
        // CenterCrop runs before the corner transform, so the rounding is cut into the
        // already-cropped image.
        Glide.with(context)
            .load(item.imageUrl)
            .apply(RequestOptions().transform(CenterCrop(), transForms))
            .into(holder.contentImage)

        holder.title.text = item.title

        // As in the time layout, a null setting leaves both icons and both reward type labels as
        // they were.
        owConfig.setting?.let { setting ->
            Glide.with(context)
                .load(setting.vcIcon)
                .into(holder.totalRewardIcon)

            Glide.with(context)
                .load(setting.vcIcon)
                .into(holder.currStepRewardIcon)
            holder.totalRewardType.text = setting.vcName
            holder.currStepRewardType.text = setting.vcName
        }
        holder.desc.text = item.desc
        // Only the first event task is shown; with none, its description and per-step reward keep
        // their old text.
        if (item.eventTasks.size > 0) {
            val task = item.eventTasks[0]
            holder.currStepDescText.text = task.desc
            holder.currStepRewardNum.text = task.rewardNum.toString()
        }
        // Set outside the setting block, so the total number is updated even when no currency
        // setting exists.
        holder.totalRewardNum.text = item.totalReward.toString()

        // Same debounced routing as the time layout, carrying this bind's position and item.
        holder.playButton.setOnClickListener(object : DebounceClickListener() {
            override fun onSingleClick(v: View) {
                // 点击事件
                onItemPlayNowClickListener?.invoke(position, item)
            }
        })

        holder.toDetailButton.setOnClickListener(object : DebounceClickListener() {
            override fun onSingleClick(v: View) {
                // 点击事件
                onItemToDetailClickListener?.invoke(position, item)
            }
        })

    }

    /**
     * Both holder types do the same thing, and any other holder is ignored. The animation is
     * loaded fresh on each call and given a linear interpolator, so the spinner turns at a
     * constant speed.
     */
    fun showPlayLoading(context: Context, holder: RecyclerView.ViewHolder) {
        if (holder is DiscoveryEventViewHolder) {
            holder.playLoading.visibility = View.VISIBLE
            val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.roulax_wall_loading_temp1)
            animation.interpolator = LinearInterpolator()
            holder.playLoading.startAnimation(animation)
        } else if (holder is DiscoveryTimeViewHolder) {
            holder.playLoading.visibility = View.VISIBLE
            val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.roulax_wall_loading_temp1)
            animation.interpolator = LinearInterpolator()
            holder.playLoading.startAnimation(animation)
        }
    }

    /**
     * clearAnimation stops the spinner before hiding it, and GONE also removes the space it took
     * in the layout.
     */
    fun closePlayLoading(holder: RecyclerView.ViewHolder) {
        if (holder is DiscoveryEventViewHolder) {
            holder.playLoading.clearAnimation()
            holder.playLoading.visibility = View.GONE
        } else if (holder is DiscoveryTimeViewHolder) {
            holder.playLoading.clearAnimation()
            holder.playLoading.visibility = View.GONE
        }
    }

}
