/*
 * Listener whose every method has an empty default body, so an implementer overrides just the
 * events it needs; the shown implementations override only onInteractiveShowSuccess,
 * onClickInteractive and onRewarded.
 */
package com.alrebex.core.interactivead.listener

interface WebBrowserListener {

    fun onAdClosed() {}

    fun onInteractiveShowSuccess() {}

    fun onInteractiveShowFailed(message: String?) {}

    fun onPlayMaxTimes(unitId: String?, maxTimes: Int) {}

    fun onRewarded() {}

    fun onClickInteractive() {}

    fun onAdSelectShowSuccess(layerId: Int) {}

    fun onAdSelected(
        layerId: String?, iconId: String?, resources: String?, resourceType: Int,
        previewImgUrl: String?, clickUrl: String?, pre: String?
    ) {}

    fun onProgress(progress: Int) {}

    fun onH5PageLoadStart() {}

    fun onH5PageLoadSuccess() {}

    fun onH5PageLoadFailed(errMsg: String?) {}

    fun onWebViewStart() {}

    fun onWebViewLoadedSuccess(url: String?) {}

    fun onWebViewLoadedFailure(url: String?, errorCode: Int, message: String?) {}
}
