package com.alrebex.ow.mvp.view

/**
 * RXWallActivity as the gate presenter drives it: terms of use, usage access, the cheating notice.
 */
interface OfferWallView {

    /**
     * Closes without the offer list: no config or user id on reinit, or terms refused twice.
     */
    fun close()

    fun closeCheating()

    fun closeSecConfirmTermesOfUsage()

    fun closeTermesOfUsage()

    fun closeUsageStatsPermission()

    fun dismissLoadingDialog()

    /**
     * The gate is passed ([success]) or not; [code] 1: show the error page, 3: a device under risk control.
     */
    fun jumpToOfferWall(success: Boolean, code: Int)

    /**
     * Once confirmed, followed by closeCheating and jumpToOfferWall(true, 3).
     */
    fun showCheating()

    fun showLoadingDialog()

    fun showSecConfirmTermesOfUsage()

    fun showTermesOfUsage()

    fun showUsageStatsPermission()
}
