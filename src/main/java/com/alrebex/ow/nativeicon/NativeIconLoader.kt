package com.alrebex.ow.nativeicon

import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.OWNativeIconDao
import com.alrebex.cache.database.entity.OfferOWNativeIcon
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.core.manager.OWManager
import com.alrebex.rcommonlib.tools.TimerUtil

/**
 * Loads an offer-wall native icon for [unitId] (blocking, off the main thread): the cached offer while
 * younger than the Setting's cache time, or one from `/sdk/v3`; the result reaches [adListener] on the
 * main thread.
 */
internal class NativeIconLoader(
    private val unitId: String,
    private val adListener: RXSdkAd.RXOWNativeIconAdListener
) {

    /**
     * The database and network work runs on the calling thread. Only the listener calls are posted
     * to the main thread.
     */
    fun load() {
        if (RXWallImpl.getInstance().userId.isEmpty()) {
            fail(RXError.OW_USER_ID_IS_NULL)
            return
        }
        val setting = SettingRepository.getSetting(unitId)
            ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_OW_NATIVE_ICON)
        val dao = OWNativeIconDao(SdkCore.getInstance().database)
        var offer = dao.getNativeIconByUnitId(unitId)
            ?.takeIf { it.isCacheValid(setting.adCacheTime) && it.isParamsValid }
        if (offer == null) {
            // A null offer returns with nothing posted here. Any error arrives through fail.
            val fresh = OWManager.requestOffer(unitId, ::fail, ::OfferOWNativeIcon) { it.isParamsValid } ?: return
            HttpClient.prefetchImage(iconOf(fresh))
            // Stored so that the next load within the cache time skips the request.
            dao.updateOrAddNativeIcon(fresh)
            offer = fresh
        }
        OWManager.loadSetting(unitId)
        val loaded: OfferOWNativeIcon = offer
        TimerUtil.post { adListener.success(RXAdInfo(unitId), OWNativeIcon(loaded)) }
    }

    private fun fail(error: RXError) {
        TimerUtil.post { adListener.failure(RXAdInfo(unitId), error) }
    }

    companion object {
        /** The picture a host draws for the icon: the offer's icon, else its image. */
        fun iconOf(offer: OfferOWNativeIcon): String = offer.icon.ifEmpty { offer.imageUrl }
    }
}
