/*
 * Loads reward videos by building a RewardVideoRequest and calling load; the overload without a
 * price passes 0.0.
 */
package com.alrebex.reward

import com.alrebex.out.RXSdkAd
import com.alrebex.out.RXSdkAdWrapper

class SdkRewardVideoLoader : RXSdkAdWrapper() {

    override fun loadRewardVideo(unitId: String, adListener: RXSdkAd.RXRewardVideoAdListener) {
        loadRewardVideo(unitId, 0.0, adListener)
    }

    override fun loadRewardVideo(unitId: String, price: Double, adListener: RXSdkAd.RXRewardVideoAdListener) {
        RewardVideoRequest(unitId, price, adListener).load()
    }
}
