/*
 * Runs an offer wall screen. It reads an OWConfig from the launching intent, registers tracking
 * and unit info, and builds a pager of two or three fragments (a third prize page only when the
 * config's prizeShow is 1) that a navigation bar switches between. The activity is the
 * OfferWallView handed to a usage-stats permission presenter and a re-init presenter. Its show and
 * close methods put up or remove dialogs and an overlay, and each button routes back into the
 * permission presenter. mConfig must be set in onCreate before any lazy fragment or presenter is
 * first read, because each captures the config at creation.
 */
package com.alrebex.ow.mvp

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.alrebex.open.R
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.bus.BusManager
import com.alrebex.ow.bus.BusObserver
import com.alrebex.ow.core.manager.OWResumeManager
import com.alrebex.ow.core.manager.OWStatusManager
import com.alrebex.ow.core.manager.OWUnitManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.presenter.ReInitPresenter
import com.alrebex.ow.mvp.presenter.UsageStatsPermissionPresenter
import com.alrebex.ow.mvp.presenter.impl.ReInitPresenterImpl
import com.alrebex.ow.mvp.presenter.impl.UsageStatsPermissionPresenterImpl
import com.alrebex.ow.mvp.view.OfferWallView
import com.alrebex.ow.mvp.view.fragment.DiscoveryFragment
import com.alrebex.ow.mvp.view.fragment.MyAppsFragment
import com.alrebex.ow.mvp.view.fragment.MyPrizeFragment
import com.alrebex.ow.track.OWTracker
import com.alrebex.ow.utils.FragmentTagUtils
import com.alrebex.ow.widget.CheatingDialog
import com.alrebex.ow.widget.LoadingDialog
import com.alrebex.ow.widget.RXWallNavigation
import com.alrebex.ow.widget.SecConfirmTermesOfUsageDialog
import com.alrebex.ow.widget.TermesOfUsageDialog
import com.alrebex.ow.widget.UsageStatPermissionDialog
import com.alrebex.rcommonlib.utils.AppInfoUtil
import com.alrebex.rcommonlib.utils.ResourceUtils

internal class RXWallActivity: FragmentActivity(), OfferWallView {

    /**
     * Stays null when the intent has no "ow_config" extra. Every reader here handles that case,
     * and fragments then get a null argument.
     */
    private var mConfig: OWConfig? = null

    private var mNoAuthView: View? = null
    /**
     * Current page: 0 is Discovery, 1 is MyApps and 2 is MyPrize. It is saved and restored across
     * recreation, and reported to the permission presenter on each change.
     */
    private var mNavIndex = 0

    /**
     * Non-null only while the permission overlay is attached. onResume uses this to decide whether
     * to check the permission again.
     */
    private var mUsageStatsView: UsageStatPermissionDialog? = null
    private var mNavView: RXWallNavigation? = null
    private lateinit var mViewPager: ViewPager

    private val mTermesOfUsageDialog by lazy { TermesOfUsageDialog() }
    private val mSecConfirmTermesOfUsageDialog by lazy { SecConfirmTermesOfUsageDialog() }
    private val mCheatingDialog by lazy { CheatingDialog() }

    /**
     * Set only in onRestoreInstanceState, so it is empty for the re-init presenter on a fresh
     * start.
     */
    private var mUserId = ""

    private val mLoadingDialog by lazy { LoadingDialog(this) }

    /**
     * The observer is registered in onCreate, and unregisterAll is called in onDestroy.
     */
    private val mReInitChannel = BusManager.channel("rar")

    // Reuse the fragment the pager adapter has already restored under its tag, if any
    internal val mDiscoveryFragment: DiscoveryFragment by lazy {
        var fragment = supportFragmentManager.findFragmentByTag(
            FragmentTagUtils.makeFragmentName(R.id.roulax_wall_viewpager, 0L)) as DiscoveryFragment?
        if (fragment == null) {
            fragment = DiscoveryFragment()
            setOWSettingBundle(fragment)
        }
        // The listener is attached to both restored and new instances, so returning from Discovery
        // always finishes this activity.
        fragment.setOnReturnListener {
            finish()
        }
        return@lazy fragment
    }

    internal val mMyAppsFragment: MyAppsFragment by lazy {
        var fragment = supportFragmentManager.findFragmentByTag(
            FragmentTagUtils.makeFragmentName(R.id.roulax_wall_viewpager, 1L)
        ) as MyAppsFragment?
        if (fragment == null) {
            fragment = MyAppsFragment()
            setOWSettingBundle(fragment)
        }
        return@lazy fragment
    }

    internal val mMyPrizeFragment: MyPrizeFragment by lazy {
        var fragment = supportFragmentManager.findFragmentByTag(
            FragmentTagUtils.makeFragmentName(R.id.roulax_wall_viewpager, 2L)
        ) as MyPrizeFragment?
        if (fragment == null) {
            fragment = MyPrizeFragment()
            setOWSettingBundle(fragment)
        }
        return@lazy fragment
    }

    /**
     * Built on first use with whatever mConfig holds then. The first use is the check at the end
     * of onCreate, after mConfig is assigned.
     */
    private val mUsageStatsPermissionPresenter: UsageStatsPermissionPresenter<OfferWallView> by lazy {
        UsageStatsPermissionPresenterImpl(
            mConfig,
            this
        )
    }

    private val mReInitPresenter: ReInitPresenter<OfferWallView> by lazy {
        ReInitPresenterImpl(this)
    }

    /**
     * Any value posted on the channel, including null or false, triggers a re-init with the
     * current config and user id; the value itself is ignored.
     */
    private fun initObserver() {
        mReInitChannel.registerObserver(
            object : BusObserver<Boolean> {
                override fun onChanged(value: Boolean?) {
                    mReInitPresenter.reInit(
                        mConfig,
                        mUserId
                    )
                }
            })
    }

    private fun initView() {
        mViewPager = findViewById(R.id.roulax_wall_viewpager)
        val setting = mConfig?.setting
        // Example: a setting with prizeShow 0, or no setting at all, gives false and a two-page
        // pager.
        val isPrizeShow = mConfig != null && setting != null && setting.prizeShow == 1
        // The limit is never below the page count minus one, so every page stays created while the
        // user swipes.
        mViewPager.offscreenPageLimit = if (isPrizeShow) 3 else 2
        mViewPager.adapter = object : FragmentPagerAdapter(
            supportFragmentManager
        ) {
            override fun getCount(): Int {
                return if (isPrizeShow) 3 else 2
            }

            // Any position other than 1 or 2 falls to Discovery. Position 2 can only be requested
            // when getCount returns 3.
            override fun getItem(position: Int): Fragment {
                return when (position) {
                    1 -> mMyAppsFragment
                    2 -> mMyPrizeFragment
                    else -> mDiscoveryFragment
                }
            }
        }

        val nav = findViewById<RXWallNavigation>(
            R.id.roulax_wall_nav_layer
        )
        nav.bindViewPager(mViewPager)
        nav.setPrizeShow(isPrizeShow)
        // Tapping the active item does nothing. Example: moving from 1 to 0 calls
        // Discovery.onNavToThisFragment, then MyApps.onLeaveThisFragment, and records 0. Moving to
        // 1 only notifies MyApps.
        nav.setOnNavClickListener { index, target ->
            if (index == target) {
                return@setOnNavClickListener
            }
            when (target) {
                0 -> {
                    mDiscoveryFragment.onNavToThisFragment()
                    mMyAppsFragment.onLeaveThisFragment()
                }
                1 -> {
                    mMyAppsFragment.onNavToThisFragment()
                }
                2 -> {
                    mMyPrizeFragment.onNavToThisFragment()
                    mMyAppsFragment.onLeaveThisFragment()
                }
            }
            mNavIndex = target
            mUsageStatsPermissionPresenter.onNavIndexChanged(target)
        }
        mNavView = nav
    }

    private fun setOWSettingBundle(fragment: Fragment) {
        val bundle = Bundle()
        // Uses the same key as the intent extra read in onCreate. With a null config, the bundle
        // holds null under that key.
        bundle.putParcelable("ow_config", mConfig)
        fragment.arguments = bundle
    }

    override fun close() {
        finish()
    }

    override fun closeCheating() {
        mCheatingDialog.closeDialog()
    }

    override fun closeSecConfirmTermesOfUsage() {
        mSecConfirmTermesOfUsageDialog.closeDialog()
    }

    override fun closeTermesOfUsage() {
        mTermesOfUsageDialog.closeDialog()
    }

    override fun closeUsageStatsPermission() {
        // Detaches the overlay from the parent that addContentView gave it. When no overlay is
        // shown, only the field is reset.
        mUsageStatsView?.apply {
            (mUsageStatsView?.parent as ViewGroup?)?.removeView(this)
        }
        mUsageStatsView = null
    }

    override fun dismissLoadingDialog() {
        mLoadingDialog.closeDialog()
    }

    /**
     * On success, the status is flagged when the code equals CODE_RISK, Discovery loads its list
     * for that code, and MyApps is told the permission is granted. On failure, only Discovery
     * shows an error for the code.
     */
    override fun jumpToOfferWall(success: Boolean, code: Int) {
        if (success) {
            OWStatusManager.updateStatus(code == UsageStatsPermissionPresenterImpl.CODE_RISK)
            mDiscoveryFragment.initContentList(code)
            mMyAppsFragment.setPermissionGot()
        } else {
            mDiscoveryFragment.showErrorNoData(code)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = intent.getParcelableExtra<OWConfig>(
            "ow_config"
        )
        // Tracking parameters and unit info are only registered when a config arrived.
        if (config != null) {
            OWTracker.getInstance().initCommonParams(
                config.originImpressionUrl, config.originAppendParams,
                config.unitId, config.adType
            )
            OWUnitManager.setUnitInfo(
                config.unitId.toString(), config.adType.toString()
            )
        }
        mConfig = config
        // The framework requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The layout is looked up by name at runtime rather than through a generated id.
        setContentView(
            ResourceUtils.getLayoutId(
                this,
                "roulax_activity_wall"
            )
        )
        // The view setup needs the content view in place. The permission check runs last, once the
        // pager, navigation bar and fragments exist.
        initObserver()
        initView()
        mUsageStatsPermissionPresenter.checkUsageStatsPermission(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        mReInitChannel.unregisterAll()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mUserId = savedInstanceState.getString("user_id", "")
        mNavIndex = savedInstanceState.getInt("nav_index", 0)
        // This runs after onCreate, so mNavView is already set, and the bar is moved to the saved
        // page.
        mNavView?.activeIndex(mNavIndex)
    }

    override fun onResume() {
        super.onResume()
        // If the overlay is still up on resume, it is removed and the check runs again. A
        // permission granted while the activity was hidden is then picked up.
        if (mUsageStatsView != null) {
            closeUsageStatsPermission()
            mUsageStatsPermissionPresenter.checkUsageStatsPermission(this)
        }
        OWResumeManager.onWallResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the id held by RXWallImpl rather than mUserId, so the restored value is the wall's
        // current user.
        outState.putString("user_id", RXWallImpl.getInstance().userId)
        outState.putInt("nav_index", mNavIndex)
    }

    override fun showCheating() {
        mCheatingDialog.showDialog(this) {
            mUsageStatsPermissionPresenter.onCheatingConfirmed()
        }
    }

    override fun showLoadingDialog() {
        mLoadingDialog.showDialog()
    }

    override fun showSecConfirmTermesOfUsage() {
        // Falls back to an empty name when the config or its setting is absent.
        val agreementContext = mConfig?.setting?.vcName ?: ""
        mSecConfirmTermesOfUsageDialog.showDialog(this, agreementContext, {
            mUsageStatsPermissionPresenter.rejectSecConfirmTermesOfUsage()
        }, {
            mUsageStatsPermissionPresenter.acceptSecConfirmTermesOfUsage(this)
        })
    }

    override fun showTermesOfUsage() {
        mTermesOfUsageDialog.showDialog(this, {
            mUsageStatsPermissionPresenter.rejectTermesOfUsage()
        }, {
            mUsageStatsPermissionPresenter.acceptTermesOfUsage(this)
        })
    }

    /**
     * Builds a full-screen overlay over the existing content, showing this app's icon and name.
     * Reject and accept route to the permission presenter.
     */
    override fun showUsageStatsPermission() {
        var view = UsageStatPermissionDialog(this)
        view.setRejectListener {
            mUsageStatsPermissionPresenter.rejectUsageStatsPermission()
        }
        view.setAcceptListener {
            mUsageStatsPermissionPresenter.acceptUsageStatsPermission(this)
        }
        var appName = AppInfoUtil.getAppName(this)
        view.findViewById<ImageView>(
            R.id.roulax_usagestats_appicon
        ).setImageDrawable(AppInfoUtil.getAppIcon(this))
        view.findViewById<TextView>(
            R.id.roulax_usagestats_appname
        ).text = appName
        var contentTextView = view.findViewById<TextView>(
            R.id.roulax_usagestats_content)
        var content = view.context.getString(
            R.string.roulax_permission_dialog_content)
        // The dialog text is a format string that takes the app name as its argument.
        contentTextView.text = String.format(content, appName)
        // Recorded before attaching, so closeUsageStatsPermission and onResume can find the
        // overlay.
        mUsageStatsView = view
        addContentView(
            view,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        mUsageStatsView!!.show()
    }
}
