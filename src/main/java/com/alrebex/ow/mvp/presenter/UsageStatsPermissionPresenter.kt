package com.alrebex.ow.mvp.presenter

import android.app.Activity

/**
 * The gate of the offer wall: terms of use, usage access, the risk notice; it ends with
 * OfferWallView.jumpToOfferWall.
 */
interface UsageStatsPermissionPresenter<V> {

    /**
     * Starts the gate; the terms of use come before usage access.
     */
    fun checkUsageStatsPermission(activity: Activity)

    fun acceptTermesOfUsage(activity: Activity)

    fun rejectTermesOfUsage()

    fun acceptSecConfirmTermesOfUsage(activity: Activity)

    fun rejectSecConfirmTermesOfUsage()

    fun acceptUsageStatsPermission(activity: Activity)

    fun rejectUsageStatsPermission()

    fun onCheatingConfirmed()

    fun onNavIndexChanged(index: Int)
}
