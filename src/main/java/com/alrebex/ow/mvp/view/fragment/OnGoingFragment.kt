/*
 * Shows a list of ongoing tasks and hands every user action to OnGoingPresenter, which answers
 * through the OnGoingView methods at the end of the class. onViewCreated reads the OWConfig
 * argument and then builds the views. Adapter callbacks forward clicks, full exposures and
 * time-lock taps to the presenter. Exposure tracking starts on resume and when scrolling goes
 * idle, and stops on pause and when dragging starts. mOWConfig must be set before mPresenter or
 * mListAdapter is first read, because both lazy initializers force it non-null.
 */
package com.alrebex.ow.mvp.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrebex.open.R
import com.alrebex.ow.bus.BusManager
import com.alrebex.ow.core.manager.ExposureManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.OnGoingBean
import com.alrebex.ow.mvp.presenter.impl.OnGoingPresenter
import com.alrebex.ow.mvp.view.OnGoingView
import com.alrebex.ow.mvp.view.dialog.QADialog
import com.alrebex.ow.mvp.view.fragment.adapter.OnGoingAdapter
import com.alrebex.ow.track.OWTracker
import com.alrebex.ow.widget.LoadingDialog
import com.alrebex.ow.widget.TaskStatusQuesView
import com.alrebex.ow.widget.TaskTimeLockDialog
import com.alrebex.rcommonlib.utils.RXLogUtil

internal class OnGoingFragment : Fragment(), OnGoingView {

    private var mOWConfig: OWConfig? = null
    private lateinit var mDataGroup: ViewGroup
    private lateinit var mNoDataGroup: Group
    private lateinit var mQADialog: QADialog

    /**
     * Created on first use; any access before onViewCreated stores the config throws from the !!
     * operator.
     */
    internal val mPresenter: OnGoingPresenter by lazy {
        OnGoingPresenter(this, mOWConfig!!)
    }

    private var mRecyclerView: RecyclerView? = null

    private val mLoadingDialog:LoadingDialog by lazy {
        LoadingDialog(requireContext())
    }

    private val mListAdapter: OnGoingAdapter by lazy {
        OnGoingAdapter(requireContext(), mOWConfig!!).apply {
            // Both button actions first run onItemClick with the item's click value.
            setOnItemClickListener { position, item, type ->
                when (type) {
                    OnGoingAdapter.ItemAction.BIG_BUTTON, OnGoingAdapter.ItemAction.SMALL_BUTTON -> {
                        mPresenter.onItemClick(
                            requireContext(),
                            item.getClickValue(),
                            position,
                            item
                        )
                    }
                    else -> {
                    }
                }
                // Runs for every action type, after the button handling, so button taps reach the
                // presenter twice.
                mPresenter.onItemAction(item, position, type)
            }
            setOnItemExposureListener(object : ExposureManager.ExposureListener<OnGoingBean> {
                override fun onItemExposure(position: Int, item: OnGoingBean) {
                }

                // Only complete exposures are reported; the partial-exposure callback is left
                // empty.
                override fun onItemCompleteExposure(position: Int, item: OnGoingBean) {
                    mPresenter.onItemCompleteExposure(item, position)
                }
            })
            // When a countdown fires, true is posted on the "cd_frl" bus channel for any observers
            // of that key.
            setCountdownListener {
                BusManager.channel("cd_frl")
                    .post(true)
            }
            setTaskTimeLockClickListener { position, model ->
                mPresenter.onTaskTimeLock(model, position)
            }
            // Lays a full-screen TaskStatusQuesView over the activity content at the tapped
            // offset; failures are only printed.
            mOnClickQues = { offsetY, status ->
                activity?.apply {
                    try {
                        addContentView(
                            TaskStatusQuesView(this, offsetY, status),
                            ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            }
        }

    }



    override fun onPause() {
        super.onPause()
        // onCreate sets the hint to false, so this runs only once something has set it to true.
        if (userVisibleHint) {
            onCustomPause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (userVisibleHint) {
            onCustomResume()
        }

    }

    fun onCustomPause() {
        try {
            // Also catches the exception the adapter's lazy initializer throws when no config was
            // loaded.
            mListAdapter.cancelExposureTask()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onCustomResume() {
        try {
            // mRecyclerView stays null if initView never ran, and then nothing is measured.
            mRecyclerView?.apply {
                mListAdapter.calculateExposure(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initView(pRootView: View) {
        mQADialog = QADialog(requireActivity(),mOWConfig!!)
        mRecyclerView = pRootView.findViewById<RecyclerView>(R.id.roulax_ongoing_rv).apply {
            adapter = mListAdapter
            layoutManager = LinearLayoutManager(requireContext())
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // When scrolling goes idle, visible items are measured again; dragging cancels
                    // any pending delayed exposure check.
                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            mListAdapter.calculateExposure(this@apply)
                        }

                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            // Cancel exposure delay task
                            mListAdapter.cancelExposureTask()
                        }
                    }
                }
            })
            itemAnimator?.apply {
                // Zero change duration makes item updates redraw at once, with no change
                // animation.
                changeDuration = 0
            }
        }
        mNoDataGroup = pRootView.findViewById(R.id.roulax_ongoing_nodata_group)
        mDataGroup = pRootView.findViewById(R.id.roulax_ongoing_data_group)

        // Both support labels log the same tracking event and open the same QA dialog.
        pRootView.findViewById<TextView>(R.id.roulax_ongoing_support).setOnClickListener {
            OWTracker.track(
                "ow_sp_button_click",
                mOWConfig!!.unitId,
                mOWConfig!!.resourceId
            )
            mQADialog.show()
        }

        pRootView.findViewById<TextView>(R.id.roulax_ongoing_support_2).setOnClickListener {
            OWTracker.track(
                "ow_sp_button_click",
                mOWConfig!!.unitId,
                mOWConfig!!.resourceId
            )
            mQADialog.show()
        }

    }

    override fun onDestroy() {
        // Without a config, reading mListAdapter would throw, so the adapter is only cleaned up
        // when a config exists.
        if (mOWConfig != null) {
            mListAdapter.onDestroy()
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userVisibleHint = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.roulax_wall_fragment_ongoing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // A missing argument becomes an exception that is caught and logged, and initView is
            // skipped. The lateinit groups then stay unset, so later view callbacks such as
            // onNoData would throw.
            mOWConfig = arguments?.getParcelable<OWConfig>("ow_config")!!
            initView(view)
        } catch (e: Exception) {
            RXLogUtil.e("OWConfig must not be null!!!")
            e.printStackTrace()
        }
    }

    override fun hideLoadingDialog() {
        mLoadingDialog.hide()
    }

    override fun onNoData() {
        mDataGroup.visibility = View.GONE
        mNoDataGroup.visibility = View.VISIBLE
    }

    override fun onOnGoingListLoaded(pList: List<OnGoingBean>) {
        // Shows the data group, hides the empty state and gives the list to the adapter.
        mDataGroup.visibility = View.VISIBLE
        mNoDataGroup.visibility = View.GONE
        mListAdapter.setData(pList)
    }

    override fun showLoadingDialog() {
        mLoadingDialog.show()
    }

    override fun showRiskLimitContent() {
        Toast.makeText(requireContext(), getString(R.string.roulax_risk_limit_playnow), Toast.LENGTH_SHORT).show()
    }

    override fun showTimeLimitDialog(position: Int, item: OnGoingBean) {
        TaskTimeLockDialog().apply {
            // Confirming tells the presenter and closes the dialog.
            show(requireActivity()) {
                mPresenter.onTimeLimitConfirmed(item, position)
                dismiss()
            }
        }
        // Reported as soon as the dialog is shown, whether or not the user confirms.
        mPresenter.onTimeLimitShown(item,position)
    }
}
