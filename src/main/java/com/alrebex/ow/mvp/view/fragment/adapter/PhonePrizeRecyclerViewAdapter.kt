/*
 * Shows a list of phone prizes, each with an icon and its score, and reports clicks and one-time
 * exposures to listeners that the caller sets. onAttachedToRecyclerView keeps the RecyclerView and
 * runs calculateItemExposure whenever scrolling comes to rest. That method checks the rows on
 * screen and fires the exposure listener once per position. setDataList swaps in new data, clears
 * the exposure record so the new items can be reported again, and redraws every row.
 */
package com.alrebex.ow.mvp.view.fragment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alrebex.open.R
import com.alrebex.ow.mvp.model.entity.PhonePrizeBean
import com.bumptech.glide.Glide
import com.alrebex.rcommonlib.utils.ViewUtil

class PhonePrizeRecyclerViewAdapter : RecyclerView.Adapter<PhonePrizeRecyclerViewAdapter.PhonePrizeViewHolder>() {

    class PhonePrizeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemScoreTextView: TextView = itemView.findViewById(R.id.roulax_inapp_prize_item_score_text)

        val itemImg: ImageView = itemView.findViewById(R.id.roulax_inapp_prize_item_icon)

        val itemName: TextView = itemView.findViewById(R.id.roulax_inapp_prize_item_title)

        val itemSoldOutTextView: TextView = itemView.findViewById(R.id.roulax_inapp_prize_item_soldout)
    }

    /**
     * Set when the adapter is attached; while it is null, calculateItemExposure does nothing.
     */
    private var mRecyclerView: RecyclerView? = null

    private var mData: List<PhonePrizeBean> = ArrayList()

    private var onItemClickListener: ((Int, PhonePrizeBean) -> Unit)? = null

    /**
     * Holds the positions already reported as exposed. It is keyed by adapter position, not by
     * item, and only setDataList empties it.
     */
    private val mCompleteExposureSet = mutableSetOf<Int>()

    private var onItemExposureListener: ((Int, PhonePrizeBean) -> Unit)? = null

    /**
     * The scroll listener runs this only when a scroll ends, so a caller can also call it
     * directly, for instance after the first layout. For each position from the first to the last
     * visible one, it skips rows with no bound view holder, positions past the data and positions
     * already reported. It then reports the rows that pass the visibility test.
     */
    fun calculateItemExposure() {
        val recyclerView = mRecyclerView ?: return
        // The cast throws if the RecyclerView's layout manager is not a LinearLayoutManager or a
        // subclass of it.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        for (position in firstVisibleItemPosition..lastVisibleItemPosition) {
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
            val itemView = viewHolder?.itemView
            if (itemView != null && mData.size > position) {
                val phonePrizeBean = mData[position]
                if (!mCompleteExposureSet.contains(position)) {
                    // an item counts as exposed once at least 90% of it is visible
                    val isCompletelyVisible = ViewUtil.isVisibleAtLeast(itemView, 0.9f)
                    if (isCompletelyVisible) {
                        // The position is recorded before the listener is invoked, so each
                        // position fires at most once until setDataList replaces the data.
                        mCompleteExposureSet.add(position)
                        onItemExposureListener?.invoke(position, phonePrizeBean)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
        // The listener reacts only to the change to SCROLL_STATE_IDLE, not to each scroll step, so
        // exposure is measured once the list has settled.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    calculateItemExposure()
                }
            }
        })
    }

    override fun onBindViewHolder(holder: PhonePrizeViewHolder, position: Int) {
        val phonePrizeBean = mData[position]
        val context = holder.itemView.context

        // The position and bean are captured at bind time, so the click callback gets the values
        // this row was last bound with.
        holder.itemView.setOnClickListener {
            onItemClickListener?.invoke(position, phonePrizeBean)
        }
        holder.itemName.visibility = View.INVISIBLE
        holder.itemName.textSize = 1F
        Glide.with(context).load(phonePrizeBean.getIconUrl()).into(holder.itemImg)
        holder.itemScoreTextView.text = phonePrizeBean.getScore().toString()
        // The sold-out label is hidden for every item.
        holder.itemSoldOutTextView.visibility = View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhonePrizeViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.roulax_wall_item_inapp_prize, parent, false)
        return PhonePrizeViewHolder(view)
    }

    fun setDataList(data: List<PhonePrizeBean>) {
        this.mData = data
        mCompleteExposureSet.clear()
        // Every row is redrawn, because the old positions no longer match the new list.
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (position: Int, bean: PhonePrizeBean) -> Unit ) {
        this.onItemClickListener = listener
    }

    fun setOnItemExposureListener(listener: (Int, PhonePrizeBean) -> Unit) {
        this.onItemExposureListener = listener
    }

}
