/*
 * Shows question-and-answer items whose answers expand and collapse on tap, and sends tracking
 * events when an answer is opened. setData supplies the list and redraws all rows. Until then the
 * list is null and the adapter reports zero rows. Binding reads each QAItem's expanded flag to set
 * the answer's visibility and arrow icon, and the click listener flips that flag on the item
 * itself, so a recycled row is rebound in the right state.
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
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.QAItem
import com.alrebex.ow.track.OWTracker

class QAAdapter(
    private val mContext: Context,
    private val mOWConfig: OWConfig,
    private val mCategory: String
) : RecyclerView.Adapter<QAAdapter.QAItemViewHolder>() {

    private var mQAList: List<QAItem>? = null

    override fun getItemCount(): Int {
        return mQAList?.size ?: 0
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: QAItemViewHolder, position: Int) {
        // Guards binding for the case where setData has not been called yet.
        if (null == mQAList) {
            return
        }

        mQAList!![position].also { qaItem ->
            holder.mQuestionTextView.text = qaItem.getQuestion()
            holder.mAnswerTextView.text = qaItem.getAnswer()
            holder.mAnswerTextView.visibility = if (qaItem.isExpanded()) View.VISIBLE else View.GONE
            holder.mCollapseIcon.setImageResource(
                if (qaItem.isExpanded()) R.drawable.roulax_icon_expanded else R.drawable.roulax_icon_collapsed
            )
            // The row's views are changed in place here rather than through a notify call, so only
            // the tapped row is updated.
            holder.mRootView.setOnClickListener {
                // The result of toggleExpanded is taken as the new state. True shows the answer
                // and logs a click event and an impression event, each tagged with the row
                // position and this adapter's category under the config's unit and resource IDs.
                // False hides the answer and logs nothing.
                if (qaItem.toggleExpanded()) {
                    OWTracker.track("ow_sp_answer_click", mOWConfig.unitId, mOWConfig.resourceId, mutableMapOf<String, Any>().apply {
                        this["position"] = position
                        this["category"] = mCategory
                    })
                    holder.mCollapseIcon.setImageResource(R.drawable.roulax_icon_expanded)
                    OWTracker.track("ow_sp_answer_impression", mOWConfig.unitId, mOWConfig.resourceId, mutableMapOf<String, Any>().apply {
                        this["position"] = position
                        this["category"] = mCategory
                    })
                    holder.mAnswerTextView.visibility = View.VISIBLE
                } else {
                    holder.mCollapseIcon.setImageResource(R.drawable.roulax_icon_collapsed)
                    holder.mAnswerTextView.visibility = View.GONE
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QAItemViewHolder {
        // The row is inflated with the constructor's context rather than the parent's.
        // attachToRoot is false because RecyclerView attaches the row itself.
        val itemView: View =
            LayoutInflater.from(mContext).inflate(R.layout.roulax_layout_qa_item, parent, false)
        return QAItemViewHolder(itemView)
    }

    class QAItemViewHolder(val mRootView: View) : RecyclerView.ViewHolder(mRootView) {
        val mQuestionTextView: TextView = mRootView.findViewById(R.id.tv_item_ques)
        val mAnswerTextView: TextView = mRootView.findViewById(R.id.tv_item_ans)
        val mCollapseIcon: ImageView = mRootView.findViewById(R.id.iv_item_collapse)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(pQAList: List<QAItem>) {
        mQAList = pQAList
        notifyDataSetChanged()
    }
}
