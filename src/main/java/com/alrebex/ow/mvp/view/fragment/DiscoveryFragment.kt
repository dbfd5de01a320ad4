/*
 * Shows a scrollable list of discovery offers with loading, empty and error states, and passes
 * user actions to a presenter, which calls back through the DiscoveryView methods. Loading starts
 * only when two things have happened, in either order: the config argument has been read in
 * onViewCreated, and initContentList has been called and set canLoad. After setOfferList, a
 * one-shot global layout listener hides the loading dialog, enables pulling in both directions and
 * runs the first exposure pass. Exposure timing is cancelled on drag, pause or hide, and
 * recalculated on idle scroll, page scroll, resume and navigation. While an offer opens, a
 * transparent view over the activity swallows taps.
 */
package com.alrebex.ow.mvp.view.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.alrebex.open.R
import com.alrebex.ow.bus.BusManager
import com.alrebex.ow.bus.BusObserver
import com.alrebex.ow.core.bean.UnActionTask
import com.alrebex.ow.core.manager.ExposureManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.DiscoveryItem
import com.alrebex.ow.mvp.presenter.DiscoveryPresenter
import com.alrebex.ow.mvp.presenter.impl.DiscoveryPresenterImpl
import com.alrebex.ow.mvp.presenter.impl.UsageStatsPermissionPresenterImpl
import com.alrebex.ow.mvp.view.DiscoveryView
import com.alrebex.ow.mvp.view.dialog.DiscoveryDetailDialog
import com.alrebex.ow.mvp.view.dialog.QADialog
import com.alrebex.ow.mvp.view.fragment.adapter.DiscoveryRecycleViewAdapter
import com.alrebex.ow.track.OWTracker
import com.alrebex.ow.widget.LoadingDialog
import com.alrebex.ow.widget.NoDataView
import com.alrebex.ow.widget.TimeLimitDialog
import com.alrebex.ow.widget.refresh.PullRefreshLayout
import com.alrebex.ow.widget.refresh.PullRefreshListener
import com.bumptech.glide.Glide
import com.alrebex.rcommonlib.utils.RXLogUtil

class DiscoveryFragment : RXBusFragment(), DiscoveryView, ViewTreeObserver.OnGlobalLayoutListener {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mNoDataView: NoDataView
    private lateinit var mErrorNoDataView: View
    private lateinit var mScrollView: NestedScrollView

    private var mAdapter: DiscoveryRecycleViewAdapter? = null
    /**
     * The presenter is created on first use and dereferences mOWConfig with !!, so touching it
     * before onViewCreated has read the config throws.
     */
    private val mDiscoveryPresenter: DiscoveryPresenter<DiscoveryView> by lazy {
        DiscoveryPresenterImpl(this, mOWConfig!!)
    }
    private var mLoadingView: LoadingDialog? = null

    private var mDetailDialog: DiscoveryDetailDialog? = null

    private lateinit var mTimeLimitDialog: TimeLimitDialog

    private lateinit var mRefreshView: PullRefreshLayout

    /**
     * Set on the first global layout after data arrives; until then onResume and
     * setUserVisibleHint leave exposure alone.
     */
    private var mHasLayout: Boolean = false

    private var mOWConfig: OWConfig? = null

    private lateinit var mQADialog: QADialog

    private var maskView: View? = null

    /**
     * Records that a load was requested, so onViewCreated can start it if the request came before
     * the view existed; it also makes the error channel ignore later codes.
     */
    private var canLoad = false
    /**
     * Stays -1 until given by initContentList or by a refused-permission error code; it is handed
     * to the presenter when the user returns.
     */
    private var noImpressionResult: Int = -1

    private var mOnReturnListener: (() -> Unit)? = null

    /**
     * A null argument keeps the previous noImpressionResult; without a config yet, only canLoad is
     * recorded and the load happens later in onViewCreated.
     */
    fun initContentList(initNoImpression: Int? = null) {
        if (initNoImpression != null) {
            this.noImpressionResult = initNoImpression
        }
        canLoad = true
        if (mOWConfig == null) return

        showLoading()
        mRecyclerView.visibility = View.VISIBLE
        mNoDataView.visibility = View.GONE
        mErrorNoDataView.visibility = View.GONE
        mDiscoveryPresenter.loadOfferList(requireContext())
    }

    private fun initObserver() {
        registerFragmentObserverStick("bc_ri", object : BusObserver<UnActionTask> {
            override fun onChanged(t: UnActionTask?) {
                mAdapter?.apply {
                    // The adapter instance is the lock while the presenter updates the adapter's
                    // current list with the task; a null task is ignored.
                    synchronized(this) {
                        t?.let { mDiscoveryPresenter.updateUnActionTask(getData(), it) }
                    }
                }
            }
        })

        // Fed by showErrorNoData; once a load has been requested every code is dropped, and only
        // CODE_REFUSED swaps in the error empty view.
        registerFragmentObserver("dic_err_nodata", object : BusObserver<Int> {
            override fun onChanged(t: Int?) {
                if (canLoad) return
                t?.apply {
                    if (t == UsageStatsPermissionPresenterImpl.CODE_REFUSED) {
                        noImpressionResult = t
                        mErrorNoDataView.visibility = View.VISIBLE
                        mNoDataView.visibility = View.GONE
                    }
                }
            }
        })

        registerFragmentObserverStick("pr", object : BusObserver<Boolean> {
            override fun onChanged(t: Boolean?) {
                // Any non-null value, true or false, triggers a load.
                if (t == null) return

                initContentList()
            }
        })
    }

    /**
     * Must run after mOWConfig is set, because the dialog and adapter dereference it with !!.
     */
    private fun initView(view: View) {
        mQADialog = QADialog(requireActivity(), mOWConfig!!)
        mRecyclerView = view.findViewById(R.id.roulax_discovery_recyclerview)
        mNoDataView = view.findViewById(R.id.roulax_discovery_nodata)
        mErrorNoDataView = view.findViewById(R.id.roulax_discovery_error_nodata)
        mScrollView = view.findViewById(R.id.roulax_discovery_scrollview)
        mAdapter = DiscoveryRecycleViewAdapter(mOWConfig!!, mRecyclerView).apply {
            setOnItemPlayNowClickListener { index, item ->
                mDiscoveryPresenter.onPlayNowClick(index, item)
                // The literal 1 marks a request from a list row, which handlePlayNow answers with
                // the row's own loading state.
                mDiscoveryPresenter.requestPlayNow(requireContext(), 1, index, item)
            }
            setOnItemToDetailClickListener { position, discoveryItem ->
                showTaskDetail(position, discoveryItem)
            }

            // Partial exposure is ignored; only complete exposure is reported to the presenter.
            setOnItemExposureListener(object :
                ExposureManager.ExposureListener<DiscoveryItem> {
                override fun onItemExposure(
                    position: Int,
                    data: DiscoveryItem
                ) {
                }

                override fun onItemCompleteExposure(
                    position: Int,
                    data: DiscoveryItem
                ) {
                    mDiscoveryPresenter.onItemExposed(position, data)
                }
            })
        }

        mRecyclerView.adapter = mAdapter
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Dragging cancels a pending exposure check and settling re-runs it, so rows
                // passed over mid-drag are not counted.
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        mAdapter?.cancelExposureTask()
                    }
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        mAdapter?.calculateExposure()
                    }
                }
            }
        })
        // the list doesn't scroll itself: the page around it does
        mScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            mAdapter?.calculateExposure()
        })

        val retBtn = view.findViewById<View>(R.id.roulax_discovery_return)
        retBtn.setOnClickListener {
            mDiscoveryPresenter.onReturn(noImpressionResult)
            mOnReturnListener?.invoke()
        }

        // The layout's root must be a PullRefreshLayout; otherwise the cast throws and
        // onViewCreated's catch handles it.
        mRefreshView = view as PullRefreshLayout
        mRefreshView.setOnRefreshListener(object : PullRefreshListener() {
            override fun onPullDownRefresh() {
                mDiscoveryPresenter.loadOfferList(requireContext())
            }

            override fun onPullUpRefresh() {
                mDiscoveryPresenter.loadMoreOfferList(requireContext())
            }
        })
        // Pulling stays off until onGlobalLayout or noData picks a mode.
        mRefreshView.setMode(PullRefreshLayout.MODE_NONE)
        mLoadingView = LoadingDialog(requireContext())

        val ivAppLogo = view.findViewById<ImageView>(R.id.roulax_discovery_banner)
        mOWConfig?.setting?.appImage?.let {
            Glide.with(ivAppLogo).load(it).into(ivAppLogo)
        }

        view.findViewById<TextView>(R.id.roulax_discovery_support).setOnClickListener {
            OWTracker.track(
                "ow_sp_button_click",
                mOWConfig?.unitId,
                mOWConfig?.resourceId
            )
            mQADialog.show()
        }
    }

    override fun setOfferList(data: MutableList<DiscoveryItem>) {
        mAdapter?.setData(data)
        // The listener fires onGlobalLayout, which removes itself after one pass, so each new list
        // gets exactly one post-layout exposure pass.
        mRecyclerView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun addMoreOfferList(data: MutableList<DiscoveryItem>) {
        mAdapter?.addData(data)
        mRefreshView.finishRefresh()
    }

    override fun addMaskView() {
        val resourceMaskView = View(requireContext()).apply {
            // Fully transparent; the empty click listener consumes taps so nothing underneath
            // reacts while an offer opens.
            setBackgroundColor(Color.parseColor("#00FFFFFF"))
            setOnClickListener { }
            maskView = this
        }
        requireActivity().addContentView(
            resourceMaskView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    /**
     * Type 1 comes from a list row and shows the row's loading state; any other type uses the
     * detail dialog's loading and does nothing if no dialog was created. The jump type falls back
     * to 2 when the setting or its value is null.
     */
    override fun handlePlayNow(type: Int, index: Int, item: DiscoveryItem) {
        if (type == 1) {
            val viewHolder =
                mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(index))
            mAdapter!!.showPlayLoading(requireContext(), viewHolder)
            addMaskView()
            mDiscoveryPresenter.openOffer(
                requireContext(),
                mOWConfig!!.setting?.jumpType ?: 2,
                item,
                index
            ) {
                // Whatever result comes back, loading is closed and the mask removed; only result
                // 1 is reported as an opened offer.
                if (it == 1) {
                    mDiscoveryPresenter.onOfferOpened(item)
                }
                mAdapter!!.closePlayLoading(
                    viewHolder
                )
                removeMaskView()
            }
        } else {
            mDetailDialog?.apply {
                showLoading()
                addMaskView()
                mDiscoveryPresenter.openOffer(
                    requireContext(),
                    mOWConfig!!.setting?.jumpType ?: 2,
                    item,
                    index
                ) {
                    if (it == 1) {
                        mDiscoveryPresenter.onOfferOpened(item)
                    }
                    hideLoading()
                    removeMaskView()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mAdapter?.onDestroy()
    }

    override fun showTimeLimitDialog(
        context: Context,
        type: Int,
        index: Int,
        item: DiscoveryItem
    ) {
        // A new dialog for each call; confirming dismisses it, reports the confirmation, then
        // continues with the same play flow.
        mTimeLimitDialog = TimeLimitDialog()
        mTimeLimitDialog.show(requireActivity()) {
            mTimeLimitDialog.dismiss()
            mDiscoveryPresenter.onTimeLimitConfirmed(index, item)
            handlePlayNow(type, index, item)
        }
        // Reported right after show, not when the user confirms.
        mDiscoveryPresenter.onTimeLimitDialogShown(index, item)
    }

    override fun removeMaskView() {
        // Only a mask that is still attached is removed, and only then is the reference cleared.
        maskView?.apply {
            parent?.apply {
                (this as ViewGroup).removeView(maskView)
                maskView = null
            }
        }
    }

    override fun showLoading() {
        mLoadingView?.show()
    }

    override fun hideLoading() {
        mLoadingView?.dismiss()
    }

    override fun noNeedRefresh() {
        mRefreshView.finishRefresh()
    }

    /**
     * Leaves only pull-down enabled so the user can retry from the empty state.
     */
    override fun noData() {
        hideLoading()
        mNoDataView.visibility = View.VISIBLE
        mRecyclerView.visibility = View.GONE
        mRefreshView.setMode(PullRefreshLayout.MODE_PULL_DOWN)
        mRefreshView.finishRefresh()
    }

    /**
     * Turns off pull-up after the last page while keeping pull-down for a full reload.
     */
    override fun noMoreData() {
        context?.run {
            Toast.makeText(this, "No more data", Toast.LENGTH_SHORT).show()
        }
        mRefreshView.setMode(PullRefreshLayout.MODE_PULL_DOWN)
        mRefreshView.finishRefresh()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.roulax_wall_fragment_discovery,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any setup failure, including a missing config, posts true on the "rar" channel and hides
        // loading instead of crashing the host.
        try {
            mOWConfig = arguments?.getParcelable<OWConfig>("ow_config")!!

            initView(view)
            initObserver()
            // Covers the case where initContentList ran before the view existed.
            if (canLoad) {
                initContentList()
            }
        } catch (e: Exception) {
            RXLogUtil.e("OWConfig must not be null!!!")
            BusManager.channel("rar").post(true)
            hideLoading()
            e.printStackTrace()
        }
    }

    override fun showTaskDetail(position: Int, discoveryItem: DiscoveryItem) {
        // The presenter is told before the dialog is built; the dialog is kept so handlePlayNow
        // with a non-1 type can drive its loading state.
        mDiscoveryPresenter.onShowTaskDetail(position, discoveryItem)
        mDetailDialog =
            DiscoveryDetailDialog(
                requireActivity(),
                this,
                discoveryItem,
                mOWConfig!!,
                position
            ).apply {
                attachToActivity()
            }
    }

    override fun onGlobalLayout() {
        try {
            mHasLayout = true
            hideLoading()
            // Both pull directions are enabled only once real rows have been laid out.
            mRefreshView.setMode(PullRefreshLayout.MODE_BOTH)
            mRefreshView.finishRefresh()
            mAdapter?.let {
                // Exposure state is recalculated before measuring again, so rows from the new list
                // are checked afresh.
                it.reCalculateExposure()
                it.calculateExposure()
            }
            // Removed after one pass, so later layouts do not repeat this work.
            mRefreshView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Both checks are needed: before the first layout there are no rows to measure, and a
        // hidden page must not count exposure.
        if (mHasLayout && userVisibleHint) {
            mAdapter?.calculateExposure()
        }
    }

    override fun onPause() {
        super.onPause()
        mAdapter?.cancelExposureTask()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Becoming visible does not re-measure here; onNavToThisFragment does that.
        if (!mHasLayout) return

        if (!isVisibleToUser) {
            mAdapter?.cancelExposureTask()
        }
    }

    fun onNavToThisFragment() {
        try {
            // If this runs before the view exists, the lazy presenter throws on the null config,
            // and the catch absorbs it.
            mDiscoveryPresenter.onPageShown()
            mAdapter?.calculateExposure()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Covers a view destroyed before onGlobalLayout ran; the check avoids touching an
        // uninitialised lateinit field.
        if (::mRefreshView.isInitialized) {
            mRefreshView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    fun showErrorNoData(code: Int) {
        // Has an effect only while the observer from initObserver is registered and no load has
        // been requested yet.
        BusManager.channel("dic_err_nodata").post(code)
    }

    fun setOnReturnListener(l: () -> Unit) {
        mOnReturnListener = l
    }
}
