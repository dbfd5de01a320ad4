/*
 * Loads one flow icon offer on a TimerUtil background thread. It takes the unit's setting, or the
 * flow icon default when none is stored, plus the unit's template. A cached offer that the DAO
 * judges effective under that setting is returned at once; otherwise an image offer is requested,
 * stored through addOfferAndGet and returned. onFailed is called from the request's error lambda,
 * and a null request result ends the load with no further call from this class.
 */
package com.alrebex.flowicon

import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.FlowIconDao
import com.alrebex.cache.database.entity.OfferFlowIcon
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.entity.Template
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.cache.database.repository.TemplateRepository
import com.alrebex.net.AdRequest
import com.alrebex.out.RXAdInfo
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * Loads one flow icon offer: a valid cached one, else one from the ad server.
 * The work runs off the main thread; [callback] is called on that background thread.
 */
internal class IconLoadTask(
    private val unitId: String,
    private val price: Double,
    private val callback: Callback,
) {

    interface Callback {
        fun onLoaded(offer: OfferFlowIcon, setting: Setting, template: Template)

        fun onFailed(adInfo: RXAdInfo, error: RXError)
    }

    fun execute() {
        // Every execute() call queues its own load, so calling it twice runs two independent
        // loads.
        TimerUtil.execute {
            load()
        }
    }

    private fun load() {
        // Example: a unit the server never configured gets the KEY_DEF_FLOWICON default, and
        // getDefaultSetting builds a fresh Setting when even that is not stored.
        val setting = SettingRepository.getSetting(unitId)
            ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_FLOWICON)
        val template = TemplateRepository.getTemplate(unitId)
        val dao = FlowIconDao(SdkCore.getInstance().getDatabase())

        // A cache hit returns early, so no server request is made.
        dao.getEffectiveOfferByUnitId(setting, unitId)?.let { cached ->
            callback.onLoaded(cached, setting, template)
            return
        }

        // No offer exists on failure, so the error reports the requested unit id and price.
        val offer = AdRequest.requestImageOffer(unitId, price, { callback.onFailed(RXAdInfo(unitId, price), it) }) {
            OfferFlowIcon.build(unitId, it)
        } ?: return
        // The offer returned by addOfferAndGet is handed on, not the one built from the response.
        callback.onLoaded(dao.addOfferAndGet(offer), setting, template)
    }
}
