/*
 * Hosts a two-page pager of ongoing and completed lists and acts as the view for one
 * MyAppsPresenter that drives both. Setup reads the config from arguments, creates or reuses the
 * page fragments, wires the navigation bar to the pager, then subscribes to bus channels that
 * forward usage and refresh events to the presenter. Presenter results come back through the view
 * methods and are routed to whichever child fragment exists. Data loading waits for both the
 * permission flag and the completed page's view, whichever arrives second.
 */
package com.alrebex.ow.mvp.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.alrebex.SdkCore
import com.alrebex.open.R
import com.alrebex.ow.bus.BusManager
import com.alrebex.ow.bus.BusObserver
import com.alrebex.ow.core.bean.UsageBean
import com.alrebex.ow.core.manager.OWNotifier
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.OnGoingBean
import com.alrebex.ow.mvp.presenter.impl.MyAppsPresenter
import com.alrebex.ow.mvp.view.MyAppsView
import com.alrebex.ow.utils.FragmentTagUtils
import com.alrebex.ow.widget.LoadingDialog
import com.alrebex.ow.widget.RXWallMyAppsNavigation
import com.bumptech.glide.Glide
import com.alrebex.rcommonlib.utils.RXLogUtil

class MyAppsFragment() : RXBusFragment(), MyAppsView {

    private lateinit var mOWConfig : OWConfig
    /**
     * Selected tab, 0 or 1; updated on nav clicks and kept across state saving under "nav_index".
     */
    private var mNavIndex = 0
    private var mHasPermission = false
    /**
     * Set when the completed page reports its view created; together with mHasPermission it
     * decides when loadAllData may run.
     */
    private var mHasAllFragmentViewCreated = false

    private lateinit var mViewPager: ViewPager
    private var mNavigationBar: RXWallMyAppsNavigation? = null
    private var mOnGoingFragment: OnGoingFragment? = null
    private var mCompletedFragment: CompletedFragment? = null

    /**
     * Built on first use, which reads mOWConfig, so nothing may touch the presenter before
     * onViewCreated has set it.
     */
    private val mPresenter by lazy { MyAppsPresenter(this, mOWConfig) }
    /**
     * requireContext means the dialog must first be used while the fragment is attached.
     */
    private val mLoadingDialog by lazy { LoadingDialog(requireContext()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the hint false, onResume and onPause skip the custom hooks unless the hint is later
        // set true; loading then comes from navigation, permission, bus events or the completed
        // page callback.
        userVisibleHint = false
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(
            R.layout.roulax_wall_fragment_myapps,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing config makes the !! throw; the exception is logged and both view setup and
        // observer registration are skipped.
        try {
            mOWConfig = arguments?.getParcelable<OWConfig>("ow_config")!!
            initView(view)
            initObserver()
        } catch (e: Exception) {
            RXLogUtil.e("OWConfig must not be null!!!")
            e.printStackTrace()
        }
    }


    private fun initObserver() {
        // Each observer forwards one bus channel to the presenter; null payloads are dropped,
        // except on "ma_rle", where any post, null included, requests a refresh.
        registerFragmentObserverStick("ma_rlt", object : BusObserver<UsageBean?> {
            override fun onChanged(t: UsageBean?) {
                t ?: return
                mPresenter.onUsageStarted(t)
            }
        })

        registerFragmentObserverStick("ma_rle", object : BusObserver<Boolean?> {
            override fun onChanged(t: Boolean?) {
                mPresenter.onRefreshRequested()
            }
        })

        registerFragmentObserverStick("ma_rlet", object : BusObserver<UsageBean?> {
            override fun onChanged(t: UsageBean?) {
                t ?: return
                mPresenter.onUsageFinished(t)
            }
        })

        registerFragmentObserverStick("cd_frl", object : BusObserver<Boolean?> {
            override fun onChanged(t: Boolean?) {
                t ?: return
                mPresenter.onCompletedRefresh()
            }
        })

        registerFragmentObserverStick("pr", object : BusObserver<Boolean?> {
            override fun onChanged(t: Boolean?) {
                t ?: return
                mPresenter.loadAllData()
            }
        })
    }


    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Runs after onViewCreated, so the nav bar exists if setup succeeded; with no saved state
        // the current mNavIndex is reapplied.
        savedInstanceState?.let { mNavIndex = it.getInt("nav_index", 0) }
        mNavigationBar?.let { it.activeIndex(mNavIndex) }
    }

    override fun onResume() {
        super.onResume()
        if (userVisibleHint) {
            onCustomResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (userVisibleHint) {
            onCustomPause()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("nav_index", mNavIndex)
    }

    /**
     * Called when the host switches to this screen: tells the presenter the current tab, reloads
     * all data, then resumes only the visible child (index 1 completed, any other ongoing).
     */
    fun onNavToThisFragment() {
        mNavigationBar?.let {
            val index = it.currentIndex
            mPresenter.onNavSelected(index)
            onCustomResume()
            if (index == 1) {
                mCompletedFragment?.onCustomResume()
            } else {
                mOnGoingFragment?.onCustomResume()
            }
        }
    }

    /**
     * Pauses only the visible child; does nothing before the nav bar exists.
     */
    fun onLeaveThisFragment() {
        mNavigationBar?.let {
            val index = it.currentIndex
            onCustomPause()
            if (index == 1) {
                mCompletedFragment?.onCustomPause()
            } else {
                mOnGoingFragment?.onCustomPause()
            }
        }
    }

    private fun onCustomResume() {
        mPresenter.loadAllData()
    }


    private fun onCustomPause() {

    }

    /**
     * Loads at once only if the completed page's view already exists; otherwise that page's
     * callback loads once its view is created. Permission first sets the flag and waits; view
     * first means this call loads.
     */
    fun setPermissionGot() {
        mHasPermission = true
        if (mHasAllFragmentViewCreated) {
            mPresenter.loadAllData()
        }
    }

    private fun initView(view: View) {

        // Children are created before the adapter so the view methods can route results to them
        // before the pager instantiates pages.
        if (mOnGoingFragment == null) {
            initializeOnGoingFragment()
        }
        if (mCompletedFragment == null) {
            initializeCompletedFragment()
        }

        val vp = view.findViewById<ViewPager>(R.id.roulax_myapps_vp)
        vp.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getCount(): Int {
                return 2
            }

            // A child whose field is null is re-created here, so getItem never returns null.
            override fun getItem(position: Int): Fragment {
                return if (position == 1) {
                    if (mCompletedFragment == null) {
                        initializeCompletedFragment()
                    }
                    mCompletedFragment!!
                } else {
                    if (mOnGoingFragment == null) {
                        initializeOnGoingFragment()
                    }
                    mOnGoingFragment!!
                }
            }
        }

        mViewPager = vp
        val nav = view.findViewById<RXWallMyAppsNavigation>(R.id.roulax_myapps_navigation)
        nav.bindViewPager(mViewPager)
        // On a tab click the index is recorded for state saving, the children swap custom resume
        // and pause, and the presenter is told of the move.
        nav.setOnNavClickListener { oldIndex, newIndex ->
            mNavIndex = newIndex
            handleChildLifeCycle(oldIndex, newIndex)
            mPresenter.onNavChanged(oldIndex, newIndex)
        }
        mNavigationBar = nav

        val banner = view.findViewById<ImageView>(R.id.roulax_myapps_banner)
        val settings = mOWConfig.setting
        // The banner loads only when both setting and appImage are present; otherwise the layout's
        // image stays.
        settings?.let {
            it.appImage?.let {
                Glide.with(banner).load(it).into(banner)
            }
        }
    }

    // Tab 0 is the ongoing list, tab 1 the completed list.
    private fun handleChildLifeCycle(oldIndex: Int, newIndex: Int) {
        // Re-selecting the current tab changes nothing; indices other than 0 and 1 are ignored.
        if (oldIndex == newIndex) return

        when (newIndex) {
            0 -> {
                mOnGoingFragment?.let {
                    it.onCustomResume()
                }
                mCompletedFragment?.let {
                    it.onCustomPause()
                }
            }
            1 -> {
                mCompletedFragment?.let {
                    it.onCustomResume()
                }
                mOnGoingFragment?.let {
                    it.onCustomPause()
                }
            }
        }
    }

    // Reuses a page fragment already attached under the pager's tag, if any.
    private fun initializeOnGoingFragment() {
        val tag = FragmentTagUtils.makeFragmentName(R.id.roulax_myapps_vp, 0)
        mOnGoingFragment = childFragmentManager.findFragmentByTag(tag) as? OnGoingFragment ?: let {
            OnGoingFragment().also {
                val bundle = Bundle().apply {
                    putParcelable("ow_config", mOWConfig)
                }
                it.arguments = bundle
            }
        }
    }

    private fun initializeCompletedFragment() {
        val tag = FragmentTagUtils.makeFragmentName(R.id.roulax_myapps_vp, 1)
        // Runs when the completed page's view is created: marks views ready and loads if
        // permission is already granted. A failed load hides the loading dialog and posts true on
        // "rar".
        val onViewCreated = {
            val presenter = mPresenter
            mHasAllFragmentViewCreated = true
            if (mHasPermission) {
                try {
                    presenter.loadAllData()
                } catch (e: Exception) {
                    e.printStackTrace()
                    dismissLoadingDialog()
                    BusManager.channel("rar").post(true)
                }
            }
        }
        // A restored page fragment gets the callback reassigned so it calls into this instance; a
        // new one receives it through the constructor.
        mCompletedFragment = (childFragmentManager.findFragmentByTag(tag) as? CompletedFragment)
            ?.apply { mOnViewCreatedCallback = onViewCreated } ?: let {
            CompletedFragment(onViewCreated).also {
                val bundle = Bundle().apply {
                    putParcelable("ow_config", mOWConfig)
                }
                it.arguments = bundle
            }
        }
    }


    /**
     * Each view callback forwards to the matching child; if that child is null the result is
     * dropped.
     */
    override fun showOnGoingFragmentList(pResultList: List<OnGoingBean>) {
        mOnGoingFragment?.onOnGoingListLoaded(pResultList)
    }
    override fun showOnGoingFragmentNoData() {
        mOnGoingFragment?.onNoData()
    }
    override fun showCompletedFragmentList(pResultList: List<OnGoingBean>) {
        mCompletedFragment?.onCompletedListLoaded(pResultList)
    }

    override fun showCompletedFragmentNoData() {
        mCompletedFragment?.onNoData()
    }

    override fun showLoadingDialog() {
        mLoadingDialog.show()
    }

    override fun dismissLoadingDialog() {
        mLoadingDialog.dismiss()
    }

    override fun showEventFinishedNotification(pBean: OnGoingBean, count: Int) {
        // The count is passed as text, so 3 becomes "3", and the SDK's context is used rather than
        // the fragment's.
        OWNotifier.showEventFinished(
            SdkCore.getInstance().context,
            "" + count,
            mOWConfig.setting?.vcName,
            pBean.appName
        )
    }

}
