/*
 * PullRefreshLayout calls one of these when a released pull passes its trigger distance.
 */
package com.alrebex.ow.widget.refresh

abstract class PullRefreshListener {

    abstract fun onPullDownRefresh()

    abstract fun onPullUpRefresh()
}
