package com.alrebex.ow.flowicon

import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.OWFlowIconDao
import com.alrebex.cache.database.entity.OfferOWFlowIcon
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.net.HttpClient
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.core.manager.OWManager

/**
 * Loads an offer-wall flow icon for [unitId] (blocking, off the main thread): a valid cached offer or
 * one from `/sdk/v3`, its image fetched ahead, the unit's OWSetting for the wall it opens.
 */
internal class OWFlowIconRequest(
    private val unitId: String,
    private val listener: FlowIconListenerAdapter
) {

    /**
     * Reports either onFailure or onSuccess through the listener, except when requestOffer returns
     * null without calling back. This blocks, so call it off the main thread.
     */
    fun load() {
        // Without a user id the wall cannot open, so this fails before any database or network
        // work.
        if (RXWallImpl.getInstance().userId.isEmpty()) {
            listener.onFailure(unitId, RXError.OW_USER_ID_IS_NULL)
            return
        }
        // Uses the unit's own Setting, or the default flow icon Setting when the unit has none.
        val setting = SettingRepository.getSetting(unitId)
            ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_OW_FLOWICON)
        val dao = OWFlowIconDao(SdkCore.getInstance().database)
        // A cached offer is used only when its params are valid; otherwise a fresh one is
        // requested.
        var offer = dao.getEffectiveOfferByUnitId(setting, unitId)?.takeIf { it.isParamsValid }
        if (offer == null) {
            // A null offer ends the load here; the only failure reported is the one requestOffer
            // passes to the callback.
            val fresh = OWManager.requestOffer(unitId, { listener.onFailure(unitId, it) }, ::OfferOWFlowIcon) {
                it.isParamsValid
            } ?: return
            HttpClient.prefetchImage(fresh.imageUrl)
            // The ad is built from the stored row that addOfferAndGet returns.
            offer = dao.addOfferAndGet(fresh)
        }
        OWManager.loadSetting(unitId)
        listener.onSuccess(unitId, OWFlowIconAd(offer, setting))
    }
}
