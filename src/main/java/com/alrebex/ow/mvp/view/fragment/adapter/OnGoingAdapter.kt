/*
 * Binds a list of OnGoingBean offers into expandable RecyclerView cards, each showing an icon, a
 * title, reward text, a nested task list chosen by type, a per-task reward line and a status
 * badge. Binding ends in changeCollapsed, which combines an expanded bit with a no-remaining-time
 * bit to choose between a small play button, a big play button and a countdown lock layer. Clicks
 * on the header, buttons, lock and status badge are forwarded to lambdas supplied by the host, and
 * a header click also redraws its own card at once. A single CountDownTimer, shared by the whole
 * adapter, is started by the first bind of a type-1 bean that is counting down. Each tick writes
 * the remaining seconds into those beans and rebinds their rows, and setData or onDestroy cancel
 * the timer. Exposure tracking is delegated to an ExposureManager that starts disabled and is
 * driven by calculateExposure.
 */
package com.alrebex.ow.mvp.view.fragment.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.alrebex.open.R
import com.alrebex.ow.core.manager.CountdownConfig
import com.alrebex.ow.core.manager.ExposureManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.OnGoingBean
import com.alrebex.ow.widget.CustomStyleTextView
import com.alrebex.rcommonlib.ext.DimensionUtil
import com.alrebex.rcommonlib.ext.ImageLoader
import com.bumptech.glide.Glide
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * mOWConfig supplies the virtual-currency name and icon used in reward texts, plus the pendingShow
 * flag read by handleTaskStatus; a missing setting falls back to empty strings.
 */
class OnGoingAdapter(
    private val mContext: Context,
    private val mOWConfig: OWConfig
) : RecyclerView.Adapter<OnGoingAdapter.OnGoingItemViewHolder>() {
    /**
     * Tells the item click listener which control was hit; EXPAND and COLLAPSE come from the
     * header and report the action the click asks for, judged from the bean's isExpanded before
     * the click.
     */
    enum class ItemAction {
        SMALL_BUTTON,
        BIG_BUTTON,
        EXPAND,
        COLLAPSE
    }

    //data
    private var mOnGoingBeanList: List<OnGoingBean>? = null
    //listener
    private var mOnItemClickListener: ((Int, OnGoingBean, ItemAction) -> Unit)? = null
    /**
     * Receives clicks on the countdown lock layer, together with the adapter position captured at
     * bind time.
     */
    private var mOnTaskTimeLockClickListener: ((Int, OnGoingBean) -> Unit)? = null
    /**
     * One timer for the whole list, not one per row; null means none is running, which lets the
     * next qualifying bind start one.
     */
    private var mCountdownTimer: CountDownTimer? = null


    /**
     * Drops the running countdown, so the next bind of a counting-down type-1 bean starts a fresh
     * one, which always begins at the full CountdownConfig duration rather than at the beans'
     * stored countdown. The refresh itself is handed to TimerUtil.post instead of being called
     * directly.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(pOnGoingBeanList: List<OnGoingBean>) {
        mOnGoingBeanList = pOnGoingBeanList
        mCountdownTimer?.cancel()
        mCountdownTimer = null
        TimerUtil.post {
            notifyDataSetChanged()
        }

    }

    /**
     * Called with the vertical centre of the tapped status badge in window coordinates and the
     * bean's status; the click handler is set in handleTaskStatus.
     */
    var mOnClickQues: ((Int, Int) -> Unit)? = null
    fun setOnItemClickListener(pListener: (Int, OnGoingBean, ItemAction) -> Unit) {
        mOnItemClickListener = pListener
    }

    private val mExposureTaskManager = ExposureManager<OnGoingBean>()

    /**
     * Exposure reporting stays off until something calls setEnabled on the manager; nothing in
     * this adapter turns it back on.
     */
    init {
        mExposureTaskManager.setEnabled(false)
    }

    fun setOnItemExposureListener(listener: ExposureManager.ExposureListener<OnGoingBean>) {
        mExposureTaskManager.setListener(listener)
    }

    /**
     * Does nothing before setData has supplied a list.
     */
    fun calculateExposure(recyclerView: RecyclerView) {
        mOnGoingBeanList?.let {
            mExposureTaskManager.calculate(recyclerView, it)
        }
    }

    fun cancelExposureTask() {
        mExposureTaskManager.cancel()
    }


    /**
     * status bit 1: expanded, bit 0: no remaining time
     */
    private fun changeCollapsed(holder: OnGoingItemViewHolder, status: Int, bean: OnGoingBean) {
        // Worked example: status 0b10 (expanded) with remainingTime 0 gives 0b10 or 0b01 = 0b11,
        // the expanded lock layout; with remainingTime 30 it stays 0b10. Callers only pass 0b00 or
        // 0b10, so bit 0 comes solely from remainingTime and the four branches cover every
        // outcome.
        val taskStatus =
            status or if (bean.remainingTime > 0L) 0b00 else 0b01
        when (taskStatus) {
            //collapsed, small play button
            0b00 -> {
                holder.mCollapseMiddleGroup?.visibility = View.GONE
                holder.mCollapseArrowView?.setImageResource(R.drawable.roulax_icon_collapsed)
                holder.mBigPlayButton?.visibility = View.GONE
                holder.mBigCountdownLockLayer?.visibility = View.GONE
                holder.mPlayButton?.visibility = View.VISIBLE
            }

            //expanded, big play button
            0b10 -> {
                holder.mCollapseMiddleGroup?.visibility = View.VISIBLE
                holder.mCollapseArrowView?.setImageResource(R.drawable.roulax_icon_expanded)
                holder.mBigPlayButton?.visibility = View.VISIBLE
                holder.mBigCountdownLockLayer?.visibility = View.GONE
                // INVISIBLE rather than GONE keeps the small button's space in the layout while it
                // is hidden.
                holder.mPlayButton?.visibility = View.INVISIBLE

            }

            //collapsed, countdown lock
            0b01 -> {
                holder.mCollapseMiddleGroup?.visibility = View.GONE
                holder.mCollapseArrowView?.setImageResource(R.drawable.roulax_icon_collapsed)
                holder.mBigPlayButton?.visibility = View.GONE
                holder.mBigCountdownLockLayer?.visibility = View.VISIBLE
                holder.mPlayButton?.visibility = View.INVISIBLE

            }

            //expanded, countdown lock
            0b11 -> {
                holder.mCollapseMiddleGroup?.visibility = View.VISIBLE
                holder.mCollapseArrowView?.setImageResource(R.drawable.roulax_icon_expanded)
                holder.mBigPlayButton?.visibility = View.GONE
                holder.mBigCountdownLockLayer?.visibility = View.VISIBLE
                holder.mPlayButton?.visibility = View.INVISIBLE
            }
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: OnGoingItemViewHolder, position: Int) {
        // Nothing is bound if no list has been set.
        val onGoingBeanList = mOnGoingBeanList ?: return
        val onGoingBean = onGoingBeanList[position]
        (holder.mRootView.layoutParams as RecyclerView.LayoutParams)
            .apply {
                // 1 dp side margins; the last row gets a 5 dp bottom gap and all others 15 dp.
                // Assigning the params back makes the view apply the new margins.
                setMargins(
                    DimensionUtil.dpToPx(mContext, 1.0f), 0,
                    DimensionUtil.dpToPx(mContext, 1.0f),
                    DimensionUtil.dpToPx(mContext, if (position == onGoingBeanList.lastIndex) 5.0f else 15.0f)
                )
                holder.mRootView.layoutParams = this
            }
        // Starts from the bean's default state; the remaining-time bit is added inside
        // changeCollapsed.
        changeCollapsed(holder, if (onGoingBean.isExpandedDefault) 0b00 else 0b10, onGoingBean)
        //icon
        holder.mOfferIconView?.let {
            ImageLoader.loadRounded(it, onGoingBean.offerIcon, 7f)
        }

        //title
        holder.mOfferTitleView?.text = onGoingBean.offerTitle

        //reward icon
        holder.mRewardIconView?.let { iconView ->
            val iconUrl = mOWConfig.setting?.vcIcon ?: ""
            // The URL comes from config, not the bean, so every row shows the same currency icon.
            Glide.with(holder.mRootView).load(iconUrl).into(iconView)
        }

        //reward
        holder.mRewardTextView?.let { rewardText ->
            val content: CharSequence
            if (!onGoingBean.isProcess) {
                val upToText = mContext.getString(R.string.roulax_up_to)
                // The bold span starts at the placeholder's index in the unformatted template, so
                // it lands on the number only if nothing before that placeholder changes length
                // when formatted. For a template "Up to %1$d %2$s" and totalReward 500, fPos is 6
                // and the span covers indices 6 until 9, the "500".
                val fPos = upToText.indexOf("%1\$d")
                content = SpannableString(
                    String.format(
                        upToText,
                        onGoingBean.totalReward,
                        mOWConfig.setting?.vcName ?: ""
                    )
                ).apply {
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        fPos,
                        fPos + onGoingBean.totalReward.toString().length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )

                }

            } else {
                // In-progress rewards pass totalReward, rewardAmount and the currency name in the
                // order the format string expects.
                val rewardProcessText = mContext.getString(R.string.roulax_reward_process)
                content =
                    String.format(
                        rewardProcessText,
                        onGoingBean.totalReward,
                        onGoingBean.rewardAmount,
                        mOWConfig.setting?.vcName ?: ""
                    )

            }
            rewardText.text = content
        }

        //task list
        holder.mTaskRecyclerView?.let { recyclerView ->
            recyclerView.isFocusableInTouchMode = false

            val taskAdapter: RecyclerView.Adapter<*>
            // Type 1 uses the time-based task list and any other type uses the event task list; a
            // new nested adapter is built on every bind.
            taskAdapter = if (onGoingBean.type == 1) {
                val timeTaskListAdapter = TimeTaskListAdapter(mContext, mOWConfig)
                val timeTasks = onGoingBean.timeTasks
                timeTaskListAdapter.setData(timeTasks)
                timeTaskListAdapter
            } else {
                val eventTaskListAdapter = EventTaskListAdapter(mContext, mOWConfig)
                val eventTasks = onGoingBean.eventTasks
                eventTaskListAdapter.setData(eventTasks)
                eventTaskListAdapter
            }
            recyclerView.adapter = taskAdapter

        }


        //container click,make expand or collapsed
        holder.mHeaderContainer?.setOnClickListener {
            // The decision uses the bean's isExpanded as it stands at click time; this lambda does
            // not change it, and the card is redrawn right after the callback instead of waiting
            // for a rebind.
            val isExpanded = onGoingBean.isExpanded
            mOnItemClickListener?.invoke(
                position,
                onGoingBean,
                if (isExpanded) ItemAction.COLLAPSE else ItemAction.EXPAND
            )

            val newStatus = if (isExpanded) {
                0b00
            } else {
                0b10
            }
            // The remaining-time bit is recomputed inside changeCollapsed, so a locked task stays
            // locked whichever way it is toggled.
            changeCollapsed(holder, newStatus, onGoingBean)


        }


        //per min reward icon
        holder.mPerMinRewardIconView?.let { perMinRewardIcon ->
            val iconUrl = mOWConfig.setting?.vcIcon ?: ""
            Glide.with(holder.mRootView).load(iconUrl).into(perMinRewardIcon)
        }


        // Picks the reward of the task matching the bean type; Any?.toString turns a missing task
        // or reward into the text "null".
        val perRewardNum = if (onGoingBean.type == 1) {
            onGoingBean.timeTask?.reward
        } else {
            onGoingBean.eventTask?.reward
        }.toString()


        //play per min reward
        holder.mPerMinRewardNumView?.let { perMinRewardNumView ->
            val text = "$perRewardNum ${mOWConfig.setting?.vcName ?: ""}"
            // The same number string marks the bold and resized parts of the combined text; each
            // step uses a safe call, so the chain stops at the first null.
            perMinRewardNumView
                .setContent(text)
                ?.setBoldContent(perRewardNum)
                ?.changeSizeContent(perRewardNum, 18, false, 10)
                ?.build()
        }


        //per min reward type
        holder.mPerMinRewardTypeView?.let { perMinRewardTypeView ->
            val perMinRewardTypeText = if (onGoingBean.type == 1) {
                // Type 1 fills the minutes template with timeTask.minutes, defaulting to 0; other
                // types show the event's rewardUnit or nothing.
                String.format(
                    mContext.getString(R.string.roulax_reward_in_mins),
                    onGoingBean.timeTask?.minutes ?: 0
                )
            } else {
                onGoingBean.eventTask?.rewardUnit ?: ""
            }
            perMinRewardTypeView.text = perMinRewardTypeText
        }

        //play button
        holder.mPlayButton?.setOnClickListener {
            mOnItemClickListener?.invoke(
                position,
                onGoingBean,
                ItemAction.SMALL_BUTTON
            )
        }

        //big cta
        holder.mBigPlayButton?.setOnClickListener {
            mOnItemClickListener?.invoke(
                position,
                onGoingBean,
                ItemAction.BIG_BUTTON
            )
        }


        //lock
        holder.mBigCountdownLockLayer?.setOnClickListener {
            mOnTaskTimeLockClickListener?.invoke(position, onGoingBean)
        }
        //countdown
        holder.mBigCountdownLockText?.text = formatCountdownText(onGoingBean.countdownSeconds)

        //task status
        handleTaskStatus(holder, onGoingBean)

        // The null check keeps a single timer: only the first qualifying bind after setData,
        // onDestroy or the timer's end starts one, and rows bound later share it.
        if (mCountdownTimer == null && onGoingBean.type == 1 && onGoingBean.isCountingDown) {
            startCountdownTimer()
        }


    }


    /**
     * Invoked once per countdown, after the zero update has been written into the beans.
     */
    private var mCountdownListener: (() -> Unit)? = null

    fun setCountdownListener(countdownListener: () -> Unit) {
        mCountdownListener = countdownListener
    }


    private fun startCountdownTimer() {
        // The total length comes from CountdownConfig in seconds and is converted to milliseconds;
        // ticks are requested every second.
        val countdownTime = CountdownConfig.getSeconds() * 1000L
        var currentCountdownSeconds = 0L
        mCountdownTimer = object : CountDownTimer(countdownTime, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division floors, so a tick with 59,999 ms left reports 59 and one with
                // 999 ms left reports 0.
                val secondsRemaining = millisUntilFinished / 1000
                currentCountdownSeconds = secondsRemaining
                updateCountdownText(secondsRemaining)

            }

            // Clears the shared field first, so a later bind can start a new timer. If the last
            // tick already reported 0, the zero update has already run and it returns; otherwise
            // it sends the final 0 itself, so the zero update and mCountdownListener fire once.
            override fun onFinish() {
                //结束
                mCountdownTimer = null
                if (currentCountdownSeconds == 0L) return

                updateCountdownText(0L)

            }
        }
        mCountdownTimer?.start()

    }


    private fun updateCountdownText(seconds: Long) {
        // Runs through TimerUtil.post; only type-1 beans that are counting down are touched, and
        // each one's row is rebound.
        TimerUtil.post {
            mOnGoingBeanList?.let { onGoingBeanList ->
                onGoingBeanList.forEachIndexed { index, onGoingBean ->
                    if (onGoingBean.type == 1 && onGoingBean.isCountingDown) {
                        // At zero, each such bean also gets setState(1L) before its countdown is
                        // set.
                        if (seconds == 0L) {
                            onGoingBeanList[index].setState(1L)
                        }
                        onGoingBeanList[index].setCountdown(seconds)
                        notifyItemChanged(index)
                    }

                }
                // The listener fires after the loop, so every bean has already been updated when
                // it runs.
                if (seconds == 0L) {
                    mCountdownListener?.invoke()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // Zero rows until setData is called.
        return mOnGoingBeanList?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnGoingItemViewHolder {
        val rootView =
            LayoutInflater.from(mContext)
                .inflate(R.layout.roulax_wall_item_ongoing_layout, parent, false)
        return OnGoingItemViewHolder(rootView)
    }

    /**
     * Breaks seconds into days, hours, minutes and seconds; for example 90061 gives 1D 1H 1M 1S,
     * and 0 gives 0D 0H 0M 0S.
     */
    private fun formatCountdownText(seconds: Long): String {
        val days = seconds / (24 * 3600)
        val hours = (seconds % (24 * 3600)) / 3600
        val minutes = (seconds % 3600) / 60
        val remainingSeconds = seconds % 60

        return "${days}D ${hours}H ${minutes}M ${remainingSeconds}S"
    }

    fun setTaskTimeLockClickListener(onTaskTimeLockClickListener: (Int, OnGoingBean) -> Unit) {
        mOnTaskTimeLockClickListener = onTaskTimeLockClickListener
    }


    /**
     * task status
     */
    private fun handleTaskStatus(
        holder: OnGoingItemViewHolder,
        onGoingBean: OnGoingBean
    ) {

        val taskStatusLayout = holder.mTaskStatusLay
        val taskStatusText = holder.mTaskStatus
        // If the layout has no status container, the badge is skipped entirely.
        if (taskStatusLayout == null) return
        // pendingShow 2 hides the badge with INVISIBLE, keeping its space; any other value,
        // including a missing setting, shows it.
        if (mOWConfig.setting?.pendingShow == 2) {
            taskStatusLayout.visibility = View.INVISIBLE
        } else {
            taskStatusLayout.visibility = View.VISIBLE
            // Status 2 shows the available style and text; every other status shows pending.
            if (onGoingBean.status == 2) {
                taskStatusLayout.setBackgroundResource(R.drawable.roulax_bg_wall_task_status_available)
                taskStatusText?.text = mContext.getString(R.string.roulax_available)
            } else {
                taskStatusLayout.setBackgroundResource(R.drawable.roulax_bg_wall_task_status_pending)
                taskStatusText?.text = mContext.getString(R.string.roulax_pending)
            }
            taskStatusLayout.setOnClickListener {
                // getLocationInWindow puts the top edge in index 1; adding half the height gives
                // the badge's vertical centre for the callback.
                val array = intArrayOf(0, 0)
                it.getLocationInWindow(array)
                val y = array[1]

                mOnClickQues?.invoke((y + (it.height / 2)), onGoingBean.status)
            }
        }
    }


    /**
     * Looks up every child view once per holder; findViewById returns null for ids the inflated
     * layout lacks, which is why binding uses safe calls on each field.
     */
    class OnGoingItemViewHolder(val mRootView: View) : RecyclerView.ViewHolder(mRootView) {
        //offer icon
        val mOfferIconView = mRootView.findViewById<ImageView>(R.id.roulax_ongoing_item_icon)

        //title
        val mOfferTitleView = mRootView.findViewById<TextView>(R.id.roulax_ongoing_item_title)

        //reward icon
        val mRewardIconView =
            mRootView.findViewById<ImageView>(R.id.roulax_ongoing_item_reward_icon)
        val mRewardTextView = mRootView.findViewById<TextView>(R.id.roulax_ongoing_item_reward_text)
        val mTaskRecyclerView = mRootView.findViewById<RecyclerView>(R.id.roulax_ongoing_item_task_rv)

        //container click,make expand or collapsed
        val mHeaderContainer =
            mRootView.findViewById<ViewGroup>(R.id.roulax_ongoing_item_header_container)

        //per min reward icon
        val mPerMinRewardIconView =
            mRootView.findViewById<ImageView>(R.id.roulax_item_currtask_reward_per_min_icon)

        //per min reward num
        val mPerMinRewardNumView =
            mRootView.findViewById<CustomStyleTextView>(R.id.roulax_item_currtask_reward_per_min_num)

        //per min reward type
        val mPerMinRewardTypeView =
            mRootView.findViewById<TextView>(R.id.roulax_item_currtask_reward_per_min_type)


        //collapse middle content group
        val mCollapseMiddleGroup =
            mRootView.findViewById<Group>(R.id.roulax_ongoing_item_expand_group)

        //play button
        val mPlayButton =
            mRootView.findViewById<View>(R.id.roulax_ongoing_item_reward_per_min)


        //big cta
        val mBigPlayButton =
            mRootView.findViewById<TextView>(R.id.roulax_ongoing_item_reward_play_btn_big)


        //lock
        val mBigCountdownLockLayer =
            mRootView.findViewById<ViewGroup>(R.id.roulax_ongoing_item_big_lock)
        val mBigCountdownLockText =
            mRootView.findViewById<TextView>(R.id.roulax_ongoing_item_big_lock_countdown)


        //arrow
        val mCollapseArrowView =
            mRootView.findViewById<ImageView>(R.id.roulax_ongoing_item_arrow)


        val mTaskStatusLay =
            mRootView.findViewById<View>(R.id.roulax_ongoing_item_task_status_container)
        val mTaskStatus =
            mRootView.findViewById<TextView>(R.id.roulax_task_status)

    }

    /**
     * Stops exposure tracking and the shared countdown, so no timer is left to write into the
     * beans afterwards.
     */
    fun onDestroy() {
        mExposureTaskManager.destroy()
        mCountdownTimer?.cancel()
        mCountdownTimer = null
    }

}
