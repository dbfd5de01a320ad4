/*
 * Shows a list of QAItem entries as rows whose answers can be expanded and collapsed.
 * onCreateViewHolder inflates each row, and the holder looks up its views once. onBindViewHolder
 * fills the texts, resets the row to collapsed and installs a click handler on the question area.
 * Each click flips the holder's own flag and then shows or hides the answer and swaps the arrow
 * icon to match.
 */
package com.alrebex.ow.mvp.view.fragment.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alrebex.open.R
import com.alrebex.ow.mvp.model.entity.QAItem

/**
 * The list is read by position and size only; nothing here refreshes the view if its contents
 * change.
 */
class QuestionAnswerAdapter(
    private val mContext: Context,
    private val mQAList: List<QAItem>) : RecyclerView.Adapter<QuestionAnswerAdapter.QAItemViewHolder>() {

    override fun getItemCount(): Int {
        return mQAList.size
    }

    override fun onBindViewHolder(holder: QAItemViewHolder, position: Int) {
        val qaItem = mQAList[position]
        holder.mQuestionTextView?.text = qaItem.question
        holder.mAnswerTextView?.text = qaItem.answer
        // A recycled holder may still be expanded from an earlier item, so the flag, visibility
        // and icon are all reset together; the flag must start as true so the first click expands.
        holder.mHasCollapsed = true
        holder.mAnswerContainer?.visibility = View.GONE
        holder.mCollapseButton?.setImageResource(R.drawable.roulax_icon_collapsed)
        // The handler captures the holder rather than the position, and each bind replaces the
        // previous handler.
        holder.mQuestionContainer?.setOnClickListener {
            val isCollapsed = holder.changeHasCollapse()
            // 控制答案区域展开状态
            holder.mAnswerContainer?.visibility = if (isCollapsed) View.GONE else View.VISIBLE
            // 更改问题行尾部按钮的状态
            holder.mCollapseButton?.setImageResource(
                if (isCollapsed) R.drawable.roulax_icon_collapsed else R.drawable.roulax_icon_expanded
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QAItemViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.roulax_wall_item_qa, parent, false)
        return QAItemViewHolder(view)
    }


    class QAItemViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val mQuestionTextView = rootView.findViewById<TextView>(R.id.roulax_item_question_tv)
        val mAnswerTextView = rootView.findViewById<TextView>(R.id.roulax_item_answer_tv)
        val mCollapseButton = rootView.findViewById<ImageView>(R.id.roulax_item_question_button)
        val mAnswerContainer = rootView.findViewById<ViewGroup>(R.id.roulax_item_answer_container)
        val mQuestionContainer = rootView.findViewById<ViewGroup>(R.id.roulax_item_question_container)

        var mHasCollapsed: Boolean = true

        /**
         * Returns the new state, where true means collapsed; callers use it to pick both
         * visibility and icon.
         */
        fun changeHasCollapse(): Boolean {
            mHasCollapsed = !mHasCollapsed
            return mHasCollapsed
        }
    }
}
