/*
 * Shows a list of TaskBean rows, each drawn either as completed or as still open. setData swaps in
 * a new list and redraws every row; until it is called the list is empty. Each bind writes the
 * same set of view properties on both branches, so a recycled row never keeps the other state's
 * styling. The theme color and the themed index background are built lazily on the first open row
 * and then reused for every later row.
 */
package com.alrebex.ow.mvp.view.fragment.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alrebex.open.R
import com.alrebex.ow.core.manager.ThemeColorManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.TaskBean
import com.bumptech.glide.Glide
import com.alrebex.rcommonlib.utils.DensityUtils
import com.alrebex.rcommonlib.utils.ResourceUtils

import java.util.Locale

class TimeTaskListAdapter(
    private val mContext: Context,
    private val mOWConfig : OWConfig
) : RecyclerView.Adapter<TimeTaskListAdapter.TaskItemViewHolder>() {

    /**
     * Null until setData runs; getItemCount then reports 0.
     */
    private var mTaskItemList: List<TaskBean>? = null

    /**
     * Uses theme color 0 when ThemeColorManager has one; otherwise it falls back to a color
     * resource looked up by name.
     */
    private val activeColor by lazy {
        ThemeColorManager.getThemeColor(0) ?: ContextCompat.getColor(
            mContext,
            ResourceUtils.getColorId(mContext,
            "roulax_ow_theme_color1")
        )
    }

    /**
     * Only a GradientDrawable is recolored, and only when both theme colors exist: it fills with
     * color 1 and draws a 0.5dp stroke in color 0. Otherwise the resource's own look is kept. One
     * instance serves as background for every open row.
     */
    private val indexActiveDrawable by lazy {
        ContextCompat.getDrawable(
            mContext,
            R.drawable.roulax_bg_wall_task_index_temp1
        )?.apply {
            if (this is GradientDrawable) {
                val firstColor = ThemeColorManager.getThemeColor(0)
                val secondColor = ThemeColorManager.getThemeColor(1)
                if (firstColor != null && secondColor != null) {
                    setColor(secondColor)
                    setStroke(DensityUtils.dp2px(mContext, 0.5f), firstColor)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mTaskItemList?.size ?: 0
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: TaskItemViewHolder, position: Int) {
        // Nothing is bound when the list is null.
        mTaskItemList?.get(position)?.also {
            holder.mTaskIndexView?.text = it.getIndex().toString()
            // The duration is inserted into the localized format string.
            holder.mTaskTitleView?.text = String.format(
                mContext.getString(R.string.roulax_play_per_mins), it.getDuration()
            )
            if (it.isCompleted()) {
                // 设置任务已经完成时的状态
                holder.mTaskIndexView?.apply {
                    setTextColor(Color.parseColor("#9E9E9E"))
                    setBackgroundResource(R.drawable.roulax_bg_wall_task_index_inactive)
                }
                holder.mTaskTitleView?.apply {
                    setTextColor(Color.parseColor("#C3C3C3"))
                    // Adding with or keeps any other paint flags already set.
                    paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                holder.mTaskIconView?.setImageResource(R.drawable.roulax_icon_tick)
                holder.mTaskNumView?.apply {
                    text = mContext.getString(R.string.roulax_completed).uppercase(Locale.ROOT)
                    // This setter takes sp units, so completed rows use a smaller label than the
                    // 15 used for open rows.
                    textSize = 12f
                    setTextColor(Color.parseColor("#C3C3C3"))
                }
            }else {
                // 设置任务没有完成时的状态
                holder.mTaskIndexView?.apply {
                    setTextColor(activeColor)
                    background = indexActiveDrawable
                }
                holder.mTaskTitleView?.apply {
                    setTextColor(Color.parseColor("#332738"))
                    // Clearing only the strike-through bit undoes what a completed row may have
                    // left on this recycled view.
                    paintFlags = paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                }
                holder.mTaskIconView?.apply {
                    // With no icon configured, an empty string is passed to Glide instead of null.
                    Glide.with(holder.mRootView).load(mOWConfig.setting?.vcIcon ?: "").into(this)
                }
                holder.mTaskNumView?.apply {
                    // A reward of 50 shows as "+50".
                    text = "+${it.getReward()}"
                    textSize = 15f
                    setTextColor(activeColor)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskItemViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.roulax_wall_task_item, parent, false)
        return TaskItemViewHolder(view)
    }

    class TaskItemViewHolder(val mRootView : View) : RecyclerView.ViewHolder(mRootView){
        val mTaskIndexView = mRootView.findViewById<TextView>(R.id.roulax_task_item_index)
        val mTaskTitleView = mRootView.findViewById<TextView>(R.id.roulax_task_item_title)
        val mTaskIconView = mRootView.findViewById<ImageView>(R.id.roulax_task_item_icon)
        val mTaskNumView = mRootView.findViewById<TextView>(R.id.roulax_task_item_reward)
    }

    /**
     * Keeps the given list reference and redraws every row, because no diff is computed.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(pTaskItemList: List<TaskBean>) {
        mTaskItemList = pTaskItemList
        notifyDataSetChanged()
    }
}
