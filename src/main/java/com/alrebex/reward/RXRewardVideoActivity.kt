/*
 * Reward video screen built on BaseVideoActivity. It loads the cached offer for its unit id, looks
 * up the matching controller and answers the base class's hooks through that controller's ad
 * callback. A close before the video is done may show a confirm overlay; every close that is not
 * cancelled reports the reward and finishes.
 */
package com.alrebex.reward

import android.view.ViewGroup
import android.widget.FrameLayout
import com.alrebex.RXError
import com.alrebex.cache.database.entity.OfferVideo
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.OfferRewardVideoRepository
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.playercommon.business.PlayerCallback
import com.alrebex.playercommon.ui.BaseVideoActivity

class RXRewardVideoActivity : BaseVideoActivity() {

    private var controller: RewardVideoController? = null
    private var closeDialog: CloseAlertDialog? = null
    /**
     * Resolved once, on first use: the unit's stored setting, or the default reward-video setting
     * when none is stored.
     */
    private val settingLazy by lazy {
        SettingRepository.getSetting(unitId) ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_REWARDVIDEO)
    }

    override fun isImmersive() = true

    override fun getAdController(): PlayerCallback? = controller?.adController

    override fun loadOfferVideo(): OfferVideo? {
        val offerVideo = OfferRewardVideoRepository.findRewardVideo(unitId)
        if (offerVideo != null) {
            // Left null when no offer is found, so every later controller?. call does nothing.
            controller = RewardVideoControllerManager.findController(offerVideo.unitId)
        }
        return offerVideo
    }

    override fun getSetting(): Setting = settingLazy

    override fun onVideoUnavailable() {
        controller?.adController?.onError(null, RXError.CACHE_NULL)
        finish()
    }

    override fun onCloseRequested() {
        val callback = getAdController()
        // The overlay appears only when progress is under 100, a callback exists and its
        // isCloseBlocked returns false; any other case finishes at once.
        if (progress < 100 && callback != null && !callback.isCloseBlocked()) {
            // 未看完视频，显示关闭提示弹窗
            if (closeDialog == null) {
                // Built once and kept, so later requests reuse the same overlay.
                closeDialog = CloseAlertDialog(
                    context = this,
                    content = controller?.closeAlertText,
                    onCancel = {
                        detachCloseDialog()
                        controller?.adController?.onCloseCanceled(offerVideo)
                    },
                    onConfirm = {
                        controller?.adController?.onCloseConfirmed(offerVideo)
                        reportRewardAndFinish()
                    },
                )
            }
            closeDialog?.let {
                // The parent check keeps the overlay from being added twice and onCloseAlertShown
                // from firing while it is already shown.
                if (it.parent == null) {
                    addContentView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    controller?.adController?.onCloseAlertShown(offerVideo)
                }
            }
        } else {
            // 否则上报回调并结束 Activity
            reportRewardAndFinish()
        }
    }

    override fun onVideoCompleted() {
        // Once playback finishes, the overlay is removed if it is showing.
        detachCloseDialog()
    }

    override fun usesVideoPlayer() = true

    private fun detachCloseDialog() {
        (closeDialog?.parent as ViewGroup?)?.removeView(closeDialog)
    }

    private fun reportRewardAndFinish() {
        controller?.adController?.onRewardGranted(offerVideo)
        finish()
    }

}
