package com.alrebex.splash

import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.SplashDao
import com.alrebex.cache.database.entity.OfferSplash
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.cache.database.repository.TemplateRepository
import com.alrebex.net.AdRequest
import com.alrebex.out.RXAdInfo
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * Loads one splash offer: a valid cached one, else one from the ad server, its image fetched ahead.
 * [load] blocks: call it off the main thread. The timeout runs on the main looper.
 */
internal class SplashRequest(
    private val unitId: String,
    private val timeoutSeconds: Int,
    private val price: Double,
    private val listener: SplashListenerAdapter,
) {

    fun load() {
        // A timeout of zero or less sets no timer. Seconds become milliseconds: 3 gives 3000.
        if (timeoutSeconds > 0) {
            // The timer is never cancelled; after a success the adapter drops its timeout call.
            TimerUtil.schedule({
                listener.onTimeout(RXAdInfo(unitId, price))
            }, timeoutSeconds * 1000L)
        }
        val setting = SettingRepository.getSetting(unitId)
            ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_SPLASH)
        val template = TemplateRepository.getTemplate(unitId)
        val dao = SplashDao(SdkCore.getInstance().getDatabase())

        // A cached offer still valid under the setting is reported without any network request.
        dao.getEffectiveOfferByUnitId(setting, unitId)?.let { cached ->
            listener.onSuccess(cached, setting, template)
            return
        }

        // On failure the adapter is told and null comes back, so the return ends the load with
        // nothing cached.
        val offer = AdRequest.requestImageOffer(unitId, price, { listener.onFailure(RXAdInfo(unitId, price), it) }) {
            OfferSplash.build(unitId, it)
        } ?: return
        // The offer is stored before it is reported, so the next load can reuse it.
        dao.addOrUpdateOffer(offer)
        listener.onSuccess(offer, setting, template)
    }
}
