package com.alrebex.ow.utils

object FragmentTagUtils {

    /** The tag FragmentPagerAdapter gives the page [id] of the ViewPager [viewId]. */
    fun makeFragmentName(viewId: Int, id: Long): String {
        // Must match FragmentPagerAdapter's own tag format, or a lookup by this tag finds nothing.
        return "android:switcher:$viewId:$id"
    }
}
