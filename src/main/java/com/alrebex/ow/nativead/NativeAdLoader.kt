/*
 * Resolves a native offer on a worker thread and reports to the listener through TimerUtil.post.
 * The AtomicBoolean done lets only the first of success, failure or timeout through. setTimeout
 * must come before load, because the timeout is scheduled inside load; a value of 0 or less
 * schedules none. The companion's requestOffer fetches and stores an offer without using the
 * loader's state.
 */
package com.alrebex.ow.nativead

import android.content.Context
import com.alrebex.RXError
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.OWNativeDao
import com.alrebex.cache.database.entity.OfferOWNative
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.repository.SettingRepository
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.core.manager.OWManager
import com.alrebex.rcommonlib.tools.TimerUtil
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Loads an offer-wall native ad for [unitId]: a valid cached offer or one from `/sdk/v3`, stored, its
 * image fetched ahead; the result (one OWRXNativeView, or the errors) reaches [adListener] once, on the
 * main thread, or 9010 when [setTimeout] seconds pass first.
 */
internal class NativeAdLoader(
    private val context: Context,
    private val unitId: String,
    private val adListener: RXSdkAd.RXOWNativeAdListener
) {

    private var timeoutSeconds = 0

    /**
     * Set by the first result delivered on the main thread; any later success, error or timeout
     * finds it true and is dropped.
     */
    private val done = AtomicBoolean(false)

    private val adInfo = RXAdInfo(unitId)

    fun setTimeout(timeout: Int): NativeAdLoader {
        timeoutSeconds = timeout
        return this
    }

    fun load() {
        // Without a user id, the failure is posted at once, with no request and no timer.
        if (RXWallImpl.getInstance().userId.isEmpty()) {
            fail(RXError.OW_USER_ID_IS_NULL)
            return
        }
        if (timeoutSeconds > 0) {
            // The timer is not cancelled on success; done turns its late failure into a no-op.
            TimerUtil.schedule({ fail(RXError.AD_LOAD_TIMEOUT) }, timeoutSeconds * 1000L)
        }
        TimerUtil.execute { request() }
    }

    private fun request() {
        // The unit's own setting, or the default native setting, supplies the cache lifetime.
        val setting = SettingRepository.getSetting(unitId)
            ?: SettingRepository.getDefaultSetting(Setting.KEY_DEF_OW_NATIVE)
        val dao = OWNativeDao(SdkCore.getInstance().database)
        var offer = dao.getNativeByUnitId(unitId)
            ?.firstOrNull { it.isCacheValid(setting.adCacheTime) && it.isParamsValid }
        if (offer == null) {
            // Errors are handed to fail. A null offer ends the request without posting anything
            // here.
            offer = requestOffer(unitId, ::fail) ?: return
            // The image is prefetched only for a newly fetched offer.
            HttpClient.prefetchImage(offer.imageUrl)
        }
        OWManager.loadSetting(unitId)
        // A val copy lets the posted lambda capture a non-null offer; the var could not be
        // smart-cast there.
        val loaded: OfferOWNative = offer
        TimerUtil.post {
            if (done.compareAndSet(false, true)) {
                adListener.success(adInfo, listOf(OWRXNativeView(loaded.requestId, loaded, context)))
            }
        }
    }

    private fun fail(error: RXError) {
        TimerUtil.post {
            if (done.compareAndSet(false, true)) {
                adListener.failure(adInfo, listOf(error))
            }
        }
    }

    companion object {
        /** Blocking: a new offer of [unitId] from `/sdk/v3`, stored in the cache. */
        fun requestOffer(unitId: String, onError: (RXError) -> Unit): OfferOWNative? =
            OWManager.requestOffer(unitId, onError, { OfferOWNative(UUID.randomUUID().toString()) }) {
                // Only offers with valid parameters are accepted, and they are stored with
                // updateOrAddNative.
                it.isParamsValid
            }?.also { OWNativeDao(SdkCore.getInstance().database).updateOrAddNative(it) }
    }
}
