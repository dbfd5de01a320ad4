/*
 * Shows in-app prizes with their score, image, name and sold-out state, and reports click and
 * exposure events to listener lambdas set by the host. When attached, it registers a scroll
 * listener that runs calculateItemExposure each time scrolling stops; the host may also call that
 * method directly. Each position is reported at most once per data set, because setDataList clears
 * the set of reported positions when it replaces the data.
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
import com.alrebex.ow.mvp.model.entity.InAppPrize
import com.bumptech.glide.Glide
import com.alrebex.rcommonlib.utils.ViewUtil

class InAppPrizeRecyclerViewAdapter :
    RecyclerView.Adapter<InAppPrizeRecyclerViewAdapter.InAppPrizeViewHolder>() {

    /**
     * Starts empty, so the adapter reports zero items until setDataList is called.
     */
    private var mData: List<InAppPrize> = ArrayList()
    /**
     * Adapter positions already reported as exposed. It is keyed by position rather than by item,
     * which is why it is cleared whenever the data is replaced.
     */
    private val mCompleteExposureSet = LinkedHashSet<Int>()
    private var onItemClickListener: ((Int, InAppPrize) -> Unit)? = null
    private var onItemExposureListener: ((Int, InAppPrize) -> Unit)? = null
    /**
     * Captured in onAttachedToRecyclerView; calculateItemExposure does nothing until then.
     */
    private var mRecyclerView: RecyclerView? = null

    class InAppPrizeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemScoreTextView: TextView = itemView.findViewById(R.id.roulax_inapp_prize_item_score_text)
        val itemImg: ImageView = itemView.findViewById(R.id.roulax_inapp_prize_item_icon)
        val itemName: TextView = itemView.findViewById(R.id.roulax_inapp_prize_item_title)
        val itemSoldOutTextView: TextView = itemView.findViewById(R.id.roulax_inapp_prize_item_soldout)
        val itemScoreLayout: View = itemView.findViewById(R.id.roulax_inapp_prize_item_score_layout)

    }

    /**
     * 计算曝光事件，包括绑定视图的曝光
     */
    fun calculateItemExposure() {
        val recyclerView = this.mRecyclerView ?: return
        // The cast requires a LinearLayoutManager or a subclass of it, and throws
        // ClassCastException otherwise.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        // Walks each position from the first to the last visible one, inclusive; for example, 2..5
        // checks four positions.
        for (index in firstVisible..lastVisible) {
            //该 ViewHolder 是为该 position 创建的并且他还可以被用来呈现这个 item 了(它的 pre-layout 位置和传入的position相同),
            //则返回该 viewHolder，否则返回 null
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(index)
            viewHolder?.let {
                //自定义计算方式是否曝光
                val rootView = it.itemView
                // Skips visible positions that lie beyond the current data size.
                if (mData.size > index) {
                    val itemBean = mData[index]
                    // A position is reported only the first time it passes
                    // ViewUtil.isVisibleAtLeast with 0.9f; later passes skip it because it is
                    // already in the set.
                    if (!mCompleteExposureSet.contains(index) &&
                        ViewUtil.isVisibleAtLeast(rootView,0.9f)
                    ) {
                        // Recorded before the listener is called, so the position stays marked
                        // even when no listener is set.
                        mCompleteExposureSet.add(index)
                        onItemExposureListener?.invoke(index, itemBean)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Stores the RecyclerView for exposure checks and adds a scroll listener; a new listener is
     * added on each attach.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.mRecyclerView = recyclerView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Runs the exposure pass only once scrolling settles, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    calculateItemExposure()
                }
            }
        })
    }

    override fun onBindViewHolder(holder: InAppPrizeViewHolder, position: Int) {
        val itemData = mData[position]
        val ctx = holder.itemView.context
        // The lambda captures the position and the item as bound here.
        holder.itemView.setOnClickListener {
            onItemClickListener?.invoke(position, itemData)
        }

        //赋值积分
        holder.itemScoreTextView.text = "${itemData.score}"
        //加载图像
        Glide.with(ctx)
            .load(itemData.imageUrl)
            .into(holder.itemImg)

        //设置物品名称
        holder.itemName.text = itemData.name

        // Only a limited prize that is sold out shows the sold-out label and the sold-out score
        // background, and its click listener is replaced with one that does nothing. Any other
        // prize resets both views, since the holder may have shown a sold-out item before; the
        // real click listener comes back from the unconditional assignment above on each bind.
        if (itemData.isLimited && itemData.isSoldOut){
            holder.itemSoldOutTextView.visibility = View.VISIBLE
            holder.itemScoreLayout.setBackgroundResource(R.drawable.roulax_bg_wall_sold_out_score)
            holder.itemView.setOnClickListener{
                // do nothing
            }
        } else {
            holder.itemSoldOutTextView.visibility = View.GONE
            holder.itemScoreLayout.setBackgroundResource(R.drawable.roulax_owscreens_bg_button)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InAppPrizeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.roulax_wall_item_inapp_prize, parent, false)
        return InAppPrizeViewHolder(view)
    }

    fun setDataList(data: List<InAppPrize>) {
        // Replaces the list, clears the reported positions so the new items can be reported again,
        // and redraws every row.
        mData = data
        mCompleteExposureSet.clear()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (Int, InAppPrize) -> Unit) {
        // Receives the position and the item; it is not called for limited prizes that are sold
        // out.
        onItemClickListener = listener
    }

    fun setOnItemExposureListener(listener: (Int, InAppPrize) -> Unit) {
        // Receives the position and the item, at most once per position per data set.
        onItemExposureListener = listener
    }

}
