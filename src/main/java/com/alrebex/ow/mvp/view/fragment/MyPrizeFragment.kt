/*
 * Shows the user's RXP balance, a two-column grid of in-app prizes and a two-column grid of phone
 * prizes, and acts as the view for a presenter that makes the decisions. Clicks, item exposures
 * and dialog results go to the presenter, which calls back the MyPrizeView methods here to fill
 * lists, switch empty states, open or close dialogs and show errors. The presenter is built from
 * the config read out of the fragment arguments, so that config must be set before the presenter
 * is first touched. A non-null "pr" bus value reloads content, and a failure during setup posts
 * true on the "rar" channel.
 */
package com.alrebex.ow.mvp.view.fragment

import android.animation.ObjectAnimator
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.alrebex.open.R
import com.alrebex.ow.bus.BusManager
import com.alrebex.ow.entity.OWConfig
import com.alrebex.ow.mvp.model.entity.InAppPrize
import com.alrebex.ow.mvp.model.entity.InAppPrizeRecord
import com.alrebex.ow.mvp.model.entity.PhonePrizeBean
import com.alrebex.ow.mvp.model.entity.PhonePrizeRecord
import com.alrebex.ow.mvp.presenter.MyPrizePresenter
import com.alrebex.ow.mvp.presenter.impl.MyPrizePresenterImpl
import com.alrebex.ow.mvp.view.MyPrizeView
import com.alrebex.ow.mvp.view.dialog.InAppPrizeExchangeDialog
import com.alrebex.ow.mvp.view.dialog.InAppPrizeSubmittedDialog
import com.alrebex.ow.mvp.view.dialog.MyPrizeRewardRecordDialog
import com.alrebex.ow.mvp.view.dialog.PhonePrizeExchangeDialog
import com.alrebex.ow.mvp.view.dialog.PhonePrizeNumberConfirmDialog
import com.alrebex.ow.mvp.view.dialog.PhonePrizeNumberSecConfirmDialog
import com.alrebex.ow.mvp.view.dialog.PhonePrizeSubmittedDialog
import com.alrebex.ow.mvp.view.fragment.adapter.InAppPrizeRecyclerViewAdapter
import com.alrebex.ow.mvp.view.fragment.adapter.PhonePrizeRecyclerViewAdapter
import com.alrebex.ow.widget.CustomGridItemSpaceDecoration
import com.alrebex.ow.widget.LoadingDialog
import com.alrebex.ow.widget.theme.OWThemeImageView
import com.bumptech.glide.Glide
import com.alrebex.rcommonlib.utils.DensityUtils
import com.alrebex.rcommonlib.utils.RXLogUtil
import java.util.concurrent.atomic.AtomicBoolean

internal class MyPrizeFragment : RXBusFragment(), MyPrizeView {

    companion object {
        /**
         * Argument key under which the OWConfig parcelable is read in onViewCreated.
         */
        private const val KEY_OW_CONFIG: String = "ow_config"
    }

    /**
     * Pixel size for the "RXP" unit suffix, computed from 13sp on first use; lazy because
     * requireContext() needs an attached fragment.
     */
    private val userGoldUnitPx: Int by lazy {
        DensityUtils.spToPx(requireContext(), 13f)
    }

    private var mOWConfig: OWConfig? = null

    /**
     * Created on first access with mOWConfig!!, so any use before onViewCreated has set the config
     * throws; during setup that exception lands in onViewCreated's catch block.
     */
    private val mMyPrizePresenter: MyPrizePresenter<MyPrizeView> by lazy {
        MyPrizePresenterImpl(this, mOWConfig!!)
    }

    private lateinit var mAPPPrizeRecyclerView: RecyclerView

    private var mInAppPrizeAdapter: InAppPrizeRecyclerViewAdapter? = null

    private var mLoadingView: LoadingDialog? = null

    /**
     * Gates the balance-layout click: false while a refresh runs so taps cannot start overlapping
     * refreshes. refreshRXPFinished and the delayed reset in refreshRXPIdling set it back to true.
     */
    private var canRefreshUserGold = AtomicBoolean(true)

    private lateinit var mRXPBalance: TextView

    private lateinit var mRXPLayout: View

    private lateinit var mRXPRefresh: OWThemeImageView

    /**
     * Turns the refresh icon one full counterclockwise turn every 700 ms and repeats until
     * cancel() is called; lazy so that mRXPRefresh is already bound when it is built.
     */
    private val mRXPRefreshRotateAnimation: ObjectAnimator by lazy {
        val animator = ObjectAnimator.ofFloat(mRXPRefresh, "rotation", 0f, -360f)
        animator.duration = 700
        animator.interpolator = LinearInterpolator()
        animator.repeatCount = ObjectAnimator.INFINITE
        animator
    }

    /**
     * Kept so closeInAppPrizeExchangeDialog can dismiss the open dialog; dialogs not stored in a
     * field can only close themselves.
     */
    private var mInAppPrizeExchangeDialog: InAppPrizeExchangeDialog? = null

    private lateinit var mPhoneRecyclerView: RecyclerView

    private lateinit var mPhonePrizeEmptyView: View

    private var mPhonePrizeAdapter: PhonePrizeRecyclerViewAdapter? = null

    private lateinit var mInAppPrizeTitle: TextView

    private var mPhonePrizeNumberConfirmDialog: PhonePrizeNumberConfirmDialog? = null

    private var mPhonePrizeNumberSecConfirmDialog: PhonePrizeNumberSecConfirmDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.roulax_wall_fragment_myprize, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // The !! turns a missing config into an exception. The catch below logs it, hides the
            // loading dialog (null-safe, since it may not exist yet) and posts true on "rar".
            mOWConfig = arguments?.getParcelable<OWConfig>(KEY_OW_CONFIG)!!
            // initView must run before initContent, because loadContent can call back into methods
            // that use the lateinit views.
            initView(view)
            initObserver()
            initContent()
        } catch (e: Exception) {
            RXLogUtil.e("OWConfig must not be null!!!")
            e.printStackTrace()
            dismissLoading()
            BusManager.channel("rar").post(true)
        }
    }

    /**
     * Besides telling the presenter, re-runs exposure calculation on both lists.
     */
    fun onNavToThisFragment() {
        mMyPrizePresenter.onNavigateToThis()
        mInAppPrizeAdapter?.calculateItemExposure()
        mPhonePrizeAdapter?.calculateItemExposure()
    }

    private fun initObserver() {
        // A non-null Boolean on the "pr" channel reloads content; a null payload is ignored.
        registerFragmentObserverStick<Boolean>("pr") {
            it ?: return@registerFragmentObserverStick
            initContent()
        }
    }

    private fun initContent() {
        mMyPrizePresenter.loadContent()
    }

    private fun initView(root: View) {
        mRXPLayout = root.findViewById<View>(R.id.roulax_myprize_balance_layout).apply {
            setOnClickListener {
                if (!canRefreshUserGold.get()) return@setOnClickListener
                refreshRXP()
            }
        }
        mRXPBalance = root.findViewById(R.id.roulax_myprize_balance_text)
        mRXPRefresh = root.findViewById(R.id.roulax_myprize_balance_refresh)
        // Resets the spinner and gate before any data arrives and shows "0 RXP" as the initial
        // text.
        refreshRXPFinished(0)
        root.findViewById<TextView>(R.id.roulax_myprize_record_go).setOnClickListener {
            mMyPrizePresenter.onRecordClicked()
        }

        mInAppPrizeTitle = root.findViewById(R.id.roulax_myprize_inappprize_title)

        mAPPPrizeRecyclerView = root.findViewById(R.id.roulax_myprize_inappprize_list)

        mAPPPrizeRecyclerView.apply {
            val hSpacing = DensityUtils.dpToPx(requireContext(), 22f)
            val vSpacing = DensityUtils.dpToPx(requireContext(), 15f)
            // Two columns with 22dp horizontal and 15dp vertical gaps; the phone list below uses
            // the same spacing.
            addItemDecoration(
                CustomGridItemSpaceDecoration(
                    2,
                    hSpacing,
                    vSpacing
                )
            )
            mInAppPrizeAdapter = InAppPrizeRecyclerViewAdapter().apply {
                // The presenter is told of the click first, then the exchange dialog opens
                // straight from here with the tapped prize.
                setOnItemClickListener { _, data ->
                    mMyPrizePresenter.onInAppPrizeClicked()
                    showInAppPrizeExchangeDialog(data)
                }
                setOnItemExposureListener { _, data ->
                    mMyPrizePresenter.onInAppPrizeExposed(data)
                }
            }
            adapter = mInAppPrizeAdapter
        }
        mLoadingView = LoadingDialog(requireContext())

        val mAppLogo = root.findViewById<ImageView>(R.id.roulax_myprize_banner)

        // The banner loads only when the config carries an app image; otherwise the layout's
        // default stays.
        mOWConfig?.setting?.appImage?.let { Glide.with(mAppLogo).load(it).into(mAppLogo) }

        mPhoneRecyclerView = root.findViewById(R.id.roulax_myprize_phone_list)

        mPhoneRecyclerView.apply {
            val hSpacing = DensityUtils.dpToPx(requireContext(), 22f)
            val vSpacing = DensityUtils.dpToPx(requireContext(), 15f)
            addItemDecoration(
                CustomGridItemSpaceDecoration(
                    2,
                    hSpacing,
                    vSpacing
                )
            )
            mPhonePrizeAdapter = PhonePrizeRecyclerViewAdapter().apply {
                // Unlike the in-app list, a phone prize click only notifies the presenter, which
                // decides which dialog to open.
                setOnItemClickListener { _, data ->
                    mMyPrizePresenter.onPhonePrizeClicked(data)
                }
                setOnItemExposureListener { _, data ->
                    mMyPrizePresenter.onPhonePrizeExposed(data)
                }
            }
            adapter = mPhonePrizeAdapter
        }

        mPhonePrizeEmptyView = root.findViewById(R.id.roulax_myprize_phone_empty_layout)

    }

    override fun showLoading() {
        mLoadingView?.show()
    }

    override fun dismissLoading() {
        mLoadingView?.dismiss()
    }

    /**
     * Closes the gate and starts the spinner before asking the presenter for the balance; the
     * presenter ends the spin through refreshRXPFinished.
     */
    override fun refreshRXP() {
        canRefreshUserGold.set(false)
        mRXPRefreshRotateAnimation.start()
        mMyPrizePresenter.refreshBalance()
    }

    /**
     * Spins for 1.5 seconds without requesting a balance, then reopens the gate and stops the
     * spinner; the reset runs through mRXPLayout's postDelayed.
     */
    override fun refreshRXPIdling() {
        canRefreshUserGold.set(false)
        mRXPRefreshRotateAnimation.start()
        mRXPLayout.postDelayed({
            canRefreshUserGold.set(true)
            mRXPRefreshRotateAnimation.cancel()
        }, 1500)
    }

    override fun refreshRXPFinished(balance: Int) {
        canRefreshUserGold.set(true)
        mRXPRefreshRotateAnimation.cancel()
        // A negative balance only stops the spinner and keeps the previous text.
        if (balance < 0) return
        val userGoldText = "$balance RXP"
        SpannableString(userGoldText).also {
            // Example: balance 250 gives "250 RXP". "RXP" starts at index 4, so the span covers 4
            // to 7 and only the unit is drawn at 13sp.
            val characterIndex = it.indexOf("RXP")
            it.setSpan(AbsoluteSizeSpan(userGoldUnitPx), characterIndex, characterIndex + 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            mRXPBalance.text = it
        }
    }

    override fun setInAppDataList(data: List<InAppPrize>) {
        // The list and its title are shown again if an earlier goneInAppList hid them.
        if (mAPPPrizeRecyclerView.visibility != View.VISIBLE) {
            mAPPPrizeRecyclerView.visibility = View.VISIBLE
        }
        if (mInAppPrizeTitle.visibility != View.VISIBLE) {
            mInAppPrizeTitle.visibility = View.VISIBLE
        }
        mInAppPrizeAdapter?.setDataList(data)
    }

    override fun goneInAppList() {
        mAPPPrizeRecyclerView.visibility = View.GONE
        mInAppPrizeTitle.visibility = View.GONE
    }

    override fun showMyPrizeRecordDialog(
        data: List<InAppPrizeRecord>,
        phonePrizeRecordData: List<PhonePrizeRecord>,
    ) {
        // Phone records are passed to the dialog before in-app records. Closing the dialog reports
        // to the presenter.
        MyPrizeRewardRecordDialog(
            requireActivity(),
            phonePrizeRecordData, data
        ) { mMyPrizePresenter.onRecordDialogClosed() }.show()
    }

    override fun closeInAppPrizeExchangeDialog() {
        mInAppPrizeExchangeDialog?.dismiss()
        mInAppPrizeExchangeDialog = null
    }

    override fun showInAppPrizeExchangeDialog(bean: InAppPrize) {
        // The first callback asks the presenter to exchange this prize and the second reports
        // dismissal. The reference is kept so the presenter can close the dialog.
        mInAppPrizeExchangeDialog = InAppPrizeExchangeDialog(requireActivity(), bean, {
            mMyPrizePresenter.onInAppPrizeExchange(bean)
        }, {
            mMyPrizePresenter.onInAppExchangeDismissed()
        }).also {
            it.show()
        }
    }

    override fun toastExchangeFailed(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    override fun showInAppPrizeSubmittedDialog(bean: InAppPrize) {
        // The primary action dismisses the dialog itself and then lets the presenter handle the
        // prize check; closing notifies the presenter.
        InAppPrizeSubmittedDialog(requireActivity(), {
            it.dismiss()
            mMyPrizePresenter.onInAppCheckPrize()
        }, {
            mMyPrizePresenter.onInAppSubmittedClosed()
        }).show()
    }

    override fun setPhonePrizeDataList(data: List<PhonePrizeBean>) {
        // Hides the empty placeholder and shows the list; phonePrizeEmpty does the reverse.
        if (mPhonePrizeEmptyView.visibility == View.VISIBLE) {
            mPhonePrizeEmptyView.visibility = View.GONE
        }
        if (mPhoneRecyclerView.visibility != View.VISIBLE) {
            mPhoneRecyclerView.visibility = View.VISIBLE
        }
        mPhonePrizeAdapter?.setDataList(data)
    }

    override fun showPhonePrizeExchangeDialog(bean: PhonePrizeBean) {
        // Confirming dismisses the dialog before the presenter starts the exchange; the second
        // callback does nothing.
        PhonePrizeExchangeDialog(requireActivity(), bean, {
            it.dismiss()
            mMyPrizePresenter.onPhonePrizeExchange(bean)
        }, {

        }).show()
    }

    override fun showPhonePrizeNumberConfirmDialog(bean: PhonePrizeBean) {
        // The entered number goes to the presenter together with the prize. The dialog is stored
        // so closePhonePrizeNumberConfirmDialog can close it afterwards.
        mPhonePrizeNumberConfirmDialog = PhonePrizeNumberConfirmDialog(requireActivity(), bean, { _, phoneNumber ->
            mMyPrizePresenter.onPhoneNumberConfirmed(bean, phoneNumber)
        }).apply {
            show()
        }
    }

    override fun phonePrizeEmpty() {
        mPhoneRecyclerView.visibility = View.GONE
        mPhonePrizeEmptyView.visibility = View.VISIBLE
    }

    override fun showPhonePrizeNumberSecConfirmDialog(bean: PhonePrizeBean) {
        // Second confirmation step: confirming reports to the presenter and the second callback is
        // empty. The dialog is stored for closePhonePrizeNumberSecConfirmDialog.
        mPhonePrizeNumberSecConfirmDialog = PhonePrizeNumberSecConfirmDialog(requireActivity(), bean, {
            mMyPrizePresenter.onPhoneNumberSecConfirmed(bean)
        }, {

        }).apply {
            show()
        }
    }

    override fun closePhonePrizeNumberConfirmDialog() {
        mPhonePrizeNumberConfirmDialog?.dismiss()
        mPhonePrizeNumberConfirmDialog = null
    }

    override fun closePhonePrizeNumberSecConfirmDialog() {
        mPhonePrizeNumberSecConfirmDialog?.dismiss()
        mPhonePrizeNumberSecConfirmDialog = null
    }

    override fun showPhonePrizeSubmittedDialog(bean: PhonePrizeBean) {
        // Only closes itself; nothing is reported back to the presenter.
        PhonePrizeSubmittedDialog(requireActivity(), {
            it.dismiss()
        }, {

        }).show()
    }

    /**
     * Shown as a short toast, the same way as toastExchangeFailed.
     */
    override fun showPhonePrizeVerifyError(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

}
