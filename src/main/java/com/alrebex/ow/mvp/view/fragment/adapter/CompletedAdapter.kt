/*
 * Shows a list of completed OnGoingBean offers in a RecyclerView, binding an icon, a title, a
 * formatted end time and a reward on each row. It also forwards exposure calls to an
 * ExposureManager that it owns. setData replaces the list and redraws every row. Until setData is
 * called, the adapter reports zero items and calculateExposure does nothing. The host drives the
 * manager through calculateExposure, cancelExposureTask and onDestroy.
 */
package com.alrebex.ow.mvp.view.fragment.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrebex.open.R
import com.alrebex.ow.core.manager.ExposureManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.OnGoingBean
import com.alrebex.rcommonlib.ext.DimensionUtil
import com.alrebex.rcommonlib.ext.ImageLoader
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CompletedAdapter(private val mContext: Context, private val mOWConfig: OWConfig) :
    RecyclerView.Adapter<CompletedAdapter.CompletedItemViewHolder>() {

    /**
     * Null until setData is called; getItemCount, onBindViewHolder and calculateExposure all treat
     * null as an empty list.
     */
    private var mCompletedList: List<OnGoingBean>? = null
    /**
     * Owned by this adapter and built with setEnabled(false); the host reaches it only through the
     * forwarding methods below and supplies its listener through setOnItemExposureListener.
     */
    private val mExposureTaskManager = ExposureManager<OnGoingBean>().apply{
        setEnabled(false)
    }

    /**
     * Forwards to ExposureManager.destroy.
     */
    fun onDestroy() {
        mExposureTaskManager.destroy()
    }

    fun setOnItemExposureListener(listener: ExposureManager.ExposureListener<OnGoingBean>) {
        mExposureTaskManager.setListener(listener)
    }

    /**
     * Passes the RecyclerView together with the current list, so the manager gets the same data
     * the rows were bound from; it is skipped while no list has been set.
     */
    fun calculateExposure(recyclerView: RecyclerView) {
        mCompletedList?.let {
            mExposureTaskManager.calculate(recyclerView, it)
        }
    }

    fun cancelExposureTask(){
        mExposureTaskManager.cancel()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompletedItemViewHolder {
        val root = LayoutInflater.from(mContext).inflate(R.layout.roulax_wall_item_completed_layout, parent, false)
        return CompletedItemViewHolder(root)
    }

    /**
     * Every view lookup is nullable, so binding skips any view that the layout lacks.
     */
    class CompletedItemViewHolder(val mRootView: View) : RecyclerView.ViewHolder(mRootView) {
        val mOfferIcon: ImageView? = mRootView.findViewById(R.id.roulax_completed_item_icon)
        val mOfferTitle: TextView? = mRootView.findViewById(R.id.roulax_completed_item_title)
        val mEndTime: TextView? = mRootView.findViewById(R.id.roulax_completed_item_end_time)

        val mRewardIcon: ImageView? = mRootView.findViewById(R.id.roulax_completed_item_reward_icon)
        val mRewardNum: TextView? = mRootView.findViewById(R.id.roulax_completed_item_reward_num)
    }

    override fun getItemCount(): Int {
        return mCompletedList?.size ?: 0
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: CompletedItemViewHolder, position: Int) {
        // Returns early without binding anything when no list has been set.
        val onGoingBean = mCompletedList?.get(position) ?: return
        holder.mRootView.apply {
            val layoutParam: RecyclerView.LayoutParams =
                holder.mRootView.layoutParams as RecyclerView.LayoutParams
            // Left and right margins are 1dp, and the bottom margin is 22dp for the last row and
            // 5dp otherwise; for example, with 3 items only position 2 gets 22dp. The !! holds
            // because the list was read as non-null just above.
            layoutParam.setMargins(
                DimensionUtil.dp2px(mContext, 1f),
                0,
                DimensionUtil.dp2px(mContext, 1f),
                DimensionUtil.dp2px(mContext, if (position == mCompletedList!!.size - 1) 22f else 5f)
            )
            // Reassigning layoutParams makes the view request a new layout so the changed margins
            // apply; because every bind sets the bottom margin, a recycled former last row goes
            // back to 5dp.
            layoutParams = layoutParam
        }
        holder.mOfferIcon?.let{
            // Loads the offer icon with rounded corners, using a radius argument of 7f.
            ImageLoader.loadRounded(it, onGoingBean.iconUrl, 7f)
        }
        holder.mOfferTitle?.let{
            it.text = onGoingBean.title
        }
        holder.mEndTime?.let{
            // The pattern comes from a string resource, and Locale.US keeps month and day names
            // independent of the device locale. endTime is treated as seconds: 1000L turns it into
            // milliseconds and keeps the product in Long, so endTime 90 gives 90000 ms.
            it.text = SimpleDateFormat(
                mContext.getString(R.string.roulax_task_finish_time),
                Locale.US)
                .format(Date(onGoingBean.endTime * 1000L))
        }
        holder.mRewardIcon?.let{
            // Every row shows the same currency icon from the shared config; a null setting sends
            // null to Glide.
            Glide.with(holder.mRootView).load(mOWConfig.setting?.vcIcon).into(it)
        }
        holder.mRewardNum?.let{
            // A reward of 50 shows as "+50".
            it.text = "+" + onGoingBean.reward
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(pCompletedList: List<OnGoingBean>) {
        // Keeps the caller's list reference as is, then redraws all rows because no item-level
        // diff is done.
        this.mCompletedList = pCompletedList
        notifyDataSetChanged()
    }

}
