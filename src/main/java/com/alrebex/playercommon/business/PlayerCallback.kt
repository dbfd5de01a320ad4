package com.alrebex.playercommon.business

import com.alrebex.RXError
import com.alrebex.cache.database.entity.OfferVideo

/**
 * What the video activities, the end card and the interactive end card report to the ad that is shown.
 */
interface PlayerCallback {

    /** The creative (image) is on screen. */
    fun onReady(offer: OfferVideo?)

    /** The end card is on screen. */
    fun onShown(offer: OfferVideo?)

    fun onVideoStart(offer: OfferVideo?)

    /**
     * Progress runs from 0 to 100. Does nothing by default.
     */
    fun onVideoProgress(offer: OfferVideo?, progress: Int) {}

    fun onVideoComplete(offer: OfferVideo?)

    fun onClick(offer: OfferVideo?)

    fun onWebClick(offer: OfferVideo, done: () -> Unit)

    fun onError(offer: OfferVideo?, error: RXError)

    fun onClose(offer: OfferVideo?)

    /** True when closing before the end needs no confirmation. */
    fun isCloseBlocked(): Boolean = false

    /**
     * Optional hooks of the close confirmation; all are empty by default.
     */
    fun onCloseAlertShown(offer: OfferVideo?) {}

    fun onCloseCanceled(offer: OfferVideo?) {}

    fun onCloseConfirmed(offer: OfferVideo?) {}

    /** The rewarded video is closed: the reward goes out when the video was watched to its end. */
    fun onRewardGranted(offer: OfferVideo?) {}
}
