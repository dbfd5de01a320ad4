/*
 * Lists event tasks with a 1-based index, a title and a reward. Each row is styled either as
 * completed (grey, struck through, tick icon, uppercase completed label) or as active (theme
 * colors, currency icon, "+reward"). Theme colors come from ThemeColorManager with resource
 * fallbacks and are resolved lazily, once per adapter. setData swaps the list and redraws every
 * row; before that, the adapter is empty.
 */
package com.alrebex.ow.mvp.view.fragment.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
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
import com.alrebex.ow.mvp.model.entity.EventTaskBean
import com.bumptech.glide.Glide
import com.alrebex.rcommonlib.utils.DensityUtils
import com.alrebex.rcommonlib.utils.ResourceUtils

class EventTaskListAdapter(private val mContext: Context, private val mOWConfig : OWConfig) : RecyclerView.Adapter<EventTaskListAdapter.TaskItemViewHolder>() {

    /**
     * Null until setData is called; every reader treats null as an empty list.
     */
    private var mTaskItemList: List<EventTaskBean>? = null
    /**
     * Resolved on the first active bind and then fixed for this adapter: it is theme color 0, or,
     * when the theme has none, the color resource named roulax_ow_theme_color1 looked up by name.
     */
    private val activeColor by lazy {
        ThemeColorManager.getThemeColor(0) ?: ContextCompat.getColor(
            mContext, ResourceUtils.getColorId(mContext, "roulax_ow_theme_color1"))
    }
    /**
     * A single drawable instance, created on first use, becomes the background of every active
     * index view. It is recolored only when it is a GradientDrawable and both theme colors 0 and 1
     * exist: the fill becomes color 1 with a 0.5dp stroke of color 0. Otherwise the resource keeps
     * its own colors.
     */
    private val indexActiveDrawable: Drawable? by lazy {
        ContextCompat.getDrawable(mContext,
            R.drawable.roulax_bg_wall_task_index_temp1).also {
            if (it is GradientDrawable) {
                val primaryColor = ThemeColorManager.getThemeColor(0)
                val secondColor = ThemeColorManager.getThemeColor(1)
                if (primaryColor != null && secondColor != null) {
                    it.setColor(secondColor)
                    it.setStroke(DensityUtils.dp2px(mContext, 0.5f), primaryColor)
                }
            }
        }
    }

    /**
     * Views are nullable lookups, so each styling step below is skipped for a missing view.
     */
    class TaskItemViewHolder(val mRootView: View): RecyclerView.ViewHolder(mRootView){
        val mTaskIndexView : TextView? = mRootView.findViewById(R.id.roulax_task_item_index)
        val mTaskTitleView : TextView? = mRootView.findViewById(R.id.roulax_task_item_title)
        val mTaskIconView : ImageView? = mRootView.findViewById(R.id.roulax_task_item_icon)
        val mTaskNumView: TextView? = mRootView.findViewById(R.id.roulax_task_item_reward)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskItemViewHolder {
        return TaskItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.roulax_wall_task_item, parent, false))
    }

    override fun getItemCount(): Int {
        return mTaskItemList?.size ?: 0
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: TaskItemViewHolder, position: Int) {
        // Nothing is bound when no list has been set.
        val taskItemBean = mTaskItemList?.get(position) ?: return
        holder.mTaskIndexView?.let {
            // Position 0 shows as "1".
            it.text = "${position+1}"
        }
        holder.mTaskTitleView?.let {
            it.text = taskItemBean.title
        }

        // Both branches set the same properties (index color and background, title color and
        // strike-through, icon, and reward text, size and color) because holders are recycled. A
        // property set in only one branch would leak into rows of the other kind.
        if (taskItemBean.isCompleted){
            holder.mTaskIndexView?.let {
                it.setTextColor(Color.parseColor("#9E9E9E"))
                it.setBackgroundResource(R.drawable.roulax_bg_wall_task_index_inactive)
            }
            holder.mTaskTitleView?.let {
                it.setTextColor(Color.parseColor("#C3C3C3"))
                // OR adds the strike-through bit while keeping the other paint flags.
                it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
            holder.mTaskIconView?.let {
                it.setImageResource(R.drawable.roulax_icon_tick)
            }
            holder.mTaskNumView?.let {
                // Kotlin's uppercase() uses the invariant locale, so the label's casing does not
                // follow the device locale.
                it.text = mContext.getString(R.string.roulax_completed).uppercase()
                // The size is in sp; the active branch sets it back to 15.
                it.textSize = 12f
                it.setTextColor(Color.parseColor("#C3C3C3"))
            }
        } else {
            holder.mTaskIndexView?.let {
                it.setTextColor(activeColor)
                it.background = indexActiveDrawable
            }

            holder.mTaskTitleView?.let {
                it.setTextColor(Color.parseColor("#332738"))
                // AND with the inverted bit clears only the strike-through flag, undoing an
                // earlier completed binding of this holder.
                it.paintFlags = it.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }

            holder.mTaskIconView?.let {
                Glide.with(holder.mRootView)
                    .load(mOWConfig.setting?.vcIcon?:"")
                    .into(it)
            }

            holder.mTaskNumView?.let {
                // A reward of 20 shows as "+20".
                it.text = "+${taskItemBean.reward}"
                it.textSize = 15f
                it.setTextColor(activeColor)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(pTaskItemList : List<EventTaskBean>){
        // Stores the caller's list as is and redraws every row.
        this.mTaskItemList = pTaskItemList
        notifyDataSetChanged()
    }

}
