/*
 * Dialog showing prize records on two pages, phone-prize records at index 0 and in-app prize
 * records at index 1, in a ViewPager switched by a custom navigation bar. Both page views are
 * inflated once and reused by the nested adapter. When a page is instantiated, the adapter binds
 * its list or shows its no-data image. show chooses the starting page and keeps navigation and
 * pager in step. dismiss notifies onCloseBlock before the base dismissal.
 */
package com.alrebex.ow.mvp.view.dialog

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alrebex.open.R
import com.alrebex.ow.mvp.model.entity.InAppPrizeRecord
import com.alrebex.ow.mvp.model.entity.PhonePrizeRecord
import com.alrebex.ow.mvp.view.fragment.adapter.MyPrizeRecordAdapter
import com.alrebex.ow.mvp.view.fragment.adapter.PhonePrizeRecordAdapter
import com.alrebex.ow.widget.BasePressBackDialog
import com.alrebex.ow.widget.RXWallPrizeRecordNavigation

class MyPrizeRewardRecordDialog(
    private val activity: FragmentActivity,
    private val phoneRecordDataList: List<PhonePrizeRecord>,
    private val inAppPrizeRecordDataList: List<InAppPrizeRecord>,
    private val onCloseBlock: () -> Unit
) : BasePressBackDialog(activity) {

    /**
     * Insertion order fixes page positions, phone page first and in-app page second, which
     * instantiateItem relies on. The pages are inflated with no root, so they stay detached until
     * the adapter adds them.
     */
    private val pageViewList :List<View> by lazy {
        mutableListOf<View>().apply {
            add(inflate(activity, R.layout.roulax_wall_myprize_record_phoneprize, null))
            add(inflate(activity, R.layout.roulax_wall_myprize_record_inappprize, null))
        }
    }
    private lateinit var pageAdapter: MyPrizeRecordViewPageAdapter

    private var viewPager: ViewPager? = null
    private var navigation:RXWallPrizeRecordNavigation? = null
    init {
        val containerView = inflate(activity, R.layout.roulax_wall_dialog_myprize_record, this)
        containerView.setOnClickListener {
            //Perform nothing, just intercept the click event.
        }
        val vp = findViewById<ViewPager>(R.id.roulax_myprize_record_vp)
        pageAdapter = MyPrizeRecordViewPageAdapter(pageViewList, phoneRecordDataList, inAppPrizeRecordDataList)
        vp.adapter = pageAdapter
        viewPager = vp
        findViewById<ImageView>(R.id.roulax_myprize_record_close).setOnClickListener {
            dismiss()
        }
        val nav = findViewById<RXWallPrizeRecordNavigation>(R.id.roulax_myprize_record_navigation)
        // A tap on the already-selected index is ignored; otherwise the pager jumps to the new
        // page without a scroll animation.
        nav.setOnNavClickListener { old, new ->
            if (old != new) {
                viewPager?.setCurrentItem(new, false)
            }
        }
        navigation = nav
    }

    override fun dismiss() {
        onCloseBlock.invoke()
        super.dismiss()
    }

    override fun show() {
        super.show()
        // Opens on the in-app page only when there are no phone records and at least one in-app
        // record. For example, 0 phone and 3 in-app records start on page 1, while 0 and 0 start
        // on page 0 with its no-data image.
        if (phoneRecordDataList.isEmpty() && inAppPrizeRecordDataList.isNotEmpty()) {
            navigation?.setCurrentIndex(1)
            viewPager?.setCurrentItem(1, false)
        } else {
            navigation?.setCurrentIndex(0)
            viewPager?.setCurrentItem(0, false)
        }
    }

    class MyPrizeRecordViewPageAdapter(
        val views: List<View>,
        private val phoneRecordList: List<PhonePrizeRecord>,
        private val inAppPrizeRecordList: List<InAppPrizeRecord>
    ) : PagerAdapter() {
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Page views are reused, so destroying a page only detaches it; a later
            // instantiateItem adds the same instance back.
            container.removeView(views[position])
        }

        override fun getCount(): Int {
            // The count follows the views list, which holds exactly two pages here.
            return views.size
        }

        /**
         * Each call rebinds the page from the fixed lists and sets a new adapter on its
         * RecyclerView before adding the view to the container.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView = views[position]
            if (position == 0) {
                val rvList = itemView.findViewById<RecyclerView>(R.id.roulax_phoneprize_record_list)
                if (phoneRecordList.isNotEmpty()) {
                    rvList.visibility = View.VISIBLE
                    rvList.adapter = PhonePrizeRecordAdapter(phoneRecordList)
                } else {
                    rvList.visibility = View.GONE
                }
                val ivNoData = itemView.findViewById<ImageView>(R.id.roulax_phoneprize_record_nodata)
                // The record lists never change after construction, so the no-data image is only
                // ever switched on and never needs hiding again.
                if (phoneRecordList.isEmpty()) {
                    ivNoData.visibility = View.VISIBLE
                }
            } else if (position == 1) {
                val rvList = itemView.findViewById<RecyclerView>(R.id.roulax_myprize_record_list)
                if (inAppPrizeRecordList.isNotEmpty()) {
                    rvList.visibility = View.VISIBLE
                    rvList.adapter = MyPrizeRecordAdapter(inAppPrizeRecordList)
                } else {
                    rvList.visibility = View.GONE
                }
                val ivNoData = itemView.findViewById<ImageView>(R.id.roulax_myprize_record_nodata)
                if (inAppPrizeRecordList.isEmpty()) {
                    ivNoData.visibility = View.VISIBLE
                }
            }
            container.addView(itemView)
            return itemView
        }

        override fun isViewFromObject(view: View, source: Any): Boolean {
            // The page object returned by instantiateItem is the view itself, so identity equality
            // identifies it.
            return view == source
        }

    }
}
