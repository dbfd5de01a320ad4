/*
 * Shows phone prize redemption records in a RecyclerView, binding each PhonePrizeRecord into the
 * same row layout and view IDs used for in-app prize records. onCreateViewHolder builds each row
 * and onBindViewHolder fills it with a Glide-loaded icon, the creation date, a signed score and a
 * status icon. The name view gets no text, and its text size is set to zero. The record list comes
 * from the constructor and is never replaced.
 */
package com.alrebex.ow.mvp.view.fragment.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alrebex.open.R
import com.alrebex.ow.mvp.model.entity.PhonePrizeRecord
import com.bumptech.glide.Glide

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PhonePrizeRecordAdapter(
    private val data: List<PhonePrizeRecord>
) : RecyclerView.Adapter<PhonePrizeRecordAdapter.PhonePrizeRecordViewHolder>() {

    /**
     * Holds the row's views, found once by the same IDs that the in-app record row uses.
     */
    class PhonePrizeRecordViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        val itemIconImageView: ImageView =
            itemView.findViewById(R.id.roulax_myprize_record_item_icon)

        val itemNameTextView: TextView =
            itemView.findViewById(R.id.roulax_myprize_record_item_title)

        val itemTimeTextView: TextView =
            itemView.findViewById(R.id.roulax_myprize_record_item_time)

        val itemScoreTextView: TextView =
            itemView.findViewById(R.id.roulax_myprize_record_item_value)

        val itemStatusImageView: ImageView =
            itemView.findViewById(R.id.roulax_myprize_record_item_status)

    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: PhonePrizeRecordViewHolder, position: Int) {
        val context = holder.itemView.context
        data[position].apply {
            Glide.with(context).load(this.getIconUrl()).into(holder.itemIconImageView)
            holder.itemNameTextView.textSize = 0F
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // The creation time is read as seconds and scaled to milliseconds. For example, 3600
            // gives 3,600,000 ms, shown as 1970-01-01 in UTC; the device's default time zone
            // decides the date shown.
            val formattedDate = sdf.format(Date(getCreateTime() * 1000))
            holder.itemTimeTextView.text = formattedDate
            // A failed record (status 3) with score 20 reads "+20", while a submitted or issued
            // one reads "-20".
            val prefix = if (getStatus() == 3) "+" else "-"
            holder.itemScoreTextView.text = "$prefix${this.getScore()}"
            // status: 1 submitted, 2 issued, 3 failed
            when(getStatus()) {
                1 -> {
                    Glide.with(context).load(R.drawable.roulax_icon_myprize_record_submitted).into(holder.itemStatusImageView)
                }
                2 -> {
                    Glide.with(context).load(R.drawable.roulax_icon_myprize_record_issued).into(holder.itemStatusImageView)

                }
                3 -> {
                    Glide.with(context).load(R.drawable.roulax_icon_myprize_record_failed).into(holder.itemStatusImageView)

                }
            }

        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PhonePrizeRecordViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // The row is inflated against the parent without attaching it, since RecyclerView attaches
        // rows on its own.
        val view = layoutInflater.inflate(R.layout.roulax_wall_item_myprize_record, parent, false)
        return PhonePrizeRecordViewHolder(view)
    }
}
