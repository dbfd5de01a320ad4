/*
 * Shows completed items in a RecyclerView and switches between a data group and a no-data group
 * when onNoData or onCompletedListLoaded is called. The OWConfig must be in the arguments under
 * "ow_config" before onViewCreated, because the presenter and the adapter are built lazily from it
 * and the QA dialog is built right after it. Item exposure is recalculated when scrolling stops
 * and cancelled when dragging starts. It is also paused and resumed with the fragment while
 * userVisibleHint is true.
 */
package com.alrebex.ow.mvp.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrebex.open.R
import com.alrebex.ow.core.manager.ExposureManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.OnGoingBean
import com.alrebex.ow.mvp.presenter.impl.CompletedPresenter
import com.alrebex.ow.mvp.view.CompletedView
import com.alrebex.ow.mvp.view.dialog.QADialog
import com.alrebex.ow.mvp.view.fragment.adapter.CompletedAdapter
import com.alrebex.ow.track.OWTracker
import com.alrebex.ow.widget.LoadingDialog
import com.alrebex.rcommonlib.utils.RXLogUtil

class CompletedFragment(
    internal var mOnViewCreatedCallback: (() -> Unit)? = null
) : Fragment(), CompletedView {

    /**
     * The lazy block reads mOWConfig on first access, so using the presenter before onViewCreated
     * assigns the config throws.
     */
    private val mPresenter by lazy {
        CompletedPresenter(this, mOWConfig)
    }

    private val mLoadingDialog by lazy {
        LoadingDialog(requireContext())
    }

    private lateinit var mOWConfig: OWConfig
    private lateinit var mNoDataGroup: Group
    private lateinit var mDataGroup: ViewGroup
    private lateinit var mQADialog: QADialog
    private var mRecyclerView: RecyclerView? = null

    private fun initView(rootView: View) {
        val rv = rootView.findViewById<RecyclerView>(R.id.roulax_completed_rv)
        // Only complete exposures reach the presenter. Partial exposures are ignored.
        mAdapter.setOnItemExposureListener(object : ExposureManager.ExposureListener<OnGoingBean> {
            override fun onItemExposure(position: Int, item: OnGoingBean) {}

            override fun onItemCompleteExposure(position: Int, item: OnGoingBean) {
                mPresenter.onItemCompleteExposure(position, item)
            }
        })
        rv.adapter = mAdapter
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // On idle, exposure is recalculated over the visible rows. On dragging, any
                // pending exposure task is cancelled. Other scroll states do nothing.
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> mAdapter.calculateExposure(rv)
                    RecyclerView.SCROLL_STATE_DRAGGING -> mAdapter.cancelExposureTask()
                }
            }
        })
        mRecyclerView = rv

        mNoDataGroup = rootView.findViewById(R.id.roulax_completed_nodata_group)
        mDataGroup = rootView.findViewById(R.id.roulax_completed_data_group)

        // Both support views log the same tracking event and open the same dialog.
        rootView.findViewById<TextView>(R.id.roulax_completed_support).setOnClickListener {
            val unitId = mOWConfig.unitId
            OWTracker.track("ow_sp_button_click", unitId, mOWConfig.resourceId)
            mQADialog.show()
        }
        rootView.findViewById<TextView>(R.id.roulax_completed_support_2).setOnClickListener {
            val unitId = mOWConfig.unitId
            OWTracker.track("ow_sp_button_click", unitId, mOWConfig.resourceId)
            mQADialog.show()
        }
    }

    override fun hideLoadingDialog() {
        mLoadingDialog.dismiss()
    }

    override fun showLoadingDialog() {
        mLoadingDialog.show()
    }

    override fun onNoData() {
        mDataGroup.visibility = View.GONE
        mNoDataGroup.visibility = View.VISIBLE
    }

    override fun onCompletedListLoaded(pList: List<OnGoingBean>) {
        mDataGroup.visibility = View.VISIBLE
        mNoDataGroup.visibility = View.GONE
        mAdapter.setData(pList)
    }

    /**
     * This is declared after initView but first used inside it. By then onViewCreated has already
     * assigned mOWConfig.
     */
    private val mAdapter by lazy {
        CompletedAdapter(requireContext(), mOWConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment starts hidden, so onPause and onResume skip exposure work until
        // userVisibleHint becomes true.
        userVisibleHint = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.roulax_wall_fragment_completed, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // A missing config makes !! throw. The catch below logs it, and the rest of this block
            // is skipped.
            mOWConfig = arguments?.getParcelable<OWConfig>("ow_config")!!
            initView(view)
            mOnViewCreatedCallback?.invoke()
            mQADialog = QADialog(requireActivity(), mOWConfig)
        } catch (e: Exception) {
            RXLogUtil.e("completed OWConfig must not be null!!!")
            e.printStackTrace()
        }
    }

    fun onCustomPause() {
        try {
            mAdapter.cancelExposureTask()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onCustomResume() {
        try {
            // mRecyclerView stays null until initView runs, so a resume before the view exists
            // does nothing.
            mRecyclerView?.apply {
                mAdapter.calculateExposure(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // If the config was never assigned, touching mAdapter would force its lazy block to read
        // mOWConfig and throw. This guard avoids that.
        if (::mOWConfig.isInitialized) {
            mAdapter.onDestroy()
        }
    }

    override fun onPause() {
        super.onPause()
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
}
