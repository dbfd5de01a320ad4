package com.alrebex.ow.core.manager

import com.alrebex.Const
import com.alrebex.RXError
import com.alrebex.RXSDK
import com.alrebex.SdkCore
import com.alrebex.cache.database.dao.OWSettingDao
import com.alrebex.cache.database.entity.OWSetting
import com.alrebex.cache.database.entity.OfferOWBase
import com.alrebex.net.AdResult
import com.alrebex.net.HttpClient
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.core.bean.AreaDomain
import com.alrebex.ow.core.cache.dao.AreaDomainDao
import com.alrebex.ow.entity.OWConfig
import com.alrebex.rcommonlib.tools.TimerUtil
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The offer wall's server side state: the units' OWSetting (`/unit/v1`), the area domain the user's
 * requests go to (`/v2/get_area_domain`) and the offer-wall ad request (`/sdk/v3`).
 */
object OWManager {

    private const val AREA_DOMAIN_ID = "ow_area_domain"

    /**
     * In minutes: 360 is 6 hours, used when no setting is loaded.
     */
    private const val DEFAULT_AREA_DOMAIN_CACHE_MINUTES = 360

    /**
     * Memory cache in front of the database, filled by getSetting and requestSetting.
     */
    private val settings = ConcurrentHashMap<String, OWSetting>()

    @Volatile
    private var areaDomain: AreaDomain? = null

    /**
     * A new DAO over SdkCore's database on each access.
     */
    private val settingDao: OWSettingDao
        get() = OWSettingDao(SdkCore.getInstance().database)

    private val areaDomainDao: AreaDomainDao
        get() = AreaDomainDao(SdkCore.getInstance().database)

    /** Refreshes the settings of the known units and the area domain, in the background. */
    fun refresh() {
        TimerUtil.execute {
            // The set drops duplicates, so a unit that is both stored and current is requested
            // once. Stored units go first.
            val units = LinkedHashSet<String>()
            settingDao.getOWSettingAll().forEach { units.add(it.unitId) }
            if (OWUnitManager.unitId.isNotEmpty()) {
                units.add(OWUnitManager.unitId)
            }
            // Settings are fetched first because refreshAreaDomain takes its cache time from them.
            units.forEach { requestSetting(it) }
            refreshAreaDomain()
        }
    }

    /** The unit's OWSetting, from memory, the database or the server (blocking: not on the main thread). */
    fun loadSetting(unitId: String): OWSetting {
        val cached = getSetting(unitId)
        // Fresh means cacheEndTime is still in the future. If the request fails, a stale copy is
        // returned. With neither, the result is a blank OWSetting holding only the unit id.
        if (cached != null && cached.cacheEndTime > System.currentTimeMillis()) {
            return cached
        }
        return requestSetting(unitId) ?: cached ?: OWSetting().apply { this.unitId = unitId }
    }

    /** The unit's stored OWSetting, null when none was loaded yet. */
    fun getSetting(unitId: String): OWSetting? {
        // Rows read from the database are kept in memory, so later reads skip the database.
        settings[unitId]?.let { return it }
        val stored = settingDao.getOWSettingByUnitId(unitId) ?: return null
        settings[unitId] = stored
        return stored
    }

    private fun requestSetting(unitId: String): OWSetting? {
        val json = HttpClient.getJson(
            Const.ApiUrls.RX_OW_UNIT_SETTING,
            mapOf(
                "unit_id" to unitId,
                "app_id" to RXSDK.appId,
                "user_id" to RXWallImpl.getInstance().userId
            )
        )
        // On failure, memory and database keep their old setting.
        if (json == null || json.optInt("code", -1) != 0) {
            return null
        }
        val setting = OWSetting.fromJson(unitId, json.optJSONObject("data")) ?: return null
        // Stored in the database and in memory only after a code-0 answer that parses.
        settingDao.updateOrAddSetting(setting)
        settings[unitId] = setting
        return setting
    }

    private fun refreshAreaDomain() {
        val now = System.currentTimeMillis()
        // Checks memory, then the database. A fresh cached domain is reused without a request.
        val cached = areaDomain ?: areaDomainDao.getAreaDomainById(AREA_DOMAIN_ID)
        areaDomain = cached
        // The cache time comes from any one loaded setting, in map order.
        val cacheMinutes = settings.values.firstOrNull()?.areaDomainCacheTime
            ?: DEFAULT_AREA_DOMAIN_CACHE_MINUTES
        // Example: 360 minutes is 21,600,000 ms. A cached domain younger than that skips the
        // request.
        if (cached != null && now - cached.updateTime < cacheMinutes * 60 * 1000L) {
            return
        }
        val json = HttpClient.getJson(
            Const.ApiUrls.RX_OW_AREA_DOMAIN,
            mapOf("app_id" to RXSDK.appId, "user_id" to RXWallImpl.getInstance().userId)
        )
        if (json == null || json.optInt("code", -1) != 0) {
            return
        }
        // A missing data object or domain is still stored, as empty, with the new time.
        val domain = json.optJSONObject("data")?.optString("domain").orEmpty()
        val fresh = AreaDomain(AREA_DOMAIN_ID, domain, now)
        areaDomainDao.addOrUpdateAreaDomain(fresh)
        areaDomain = fresh
    }

    /** [url] with its host replaced by the user's area domain, when one is known. */
    fun fixUrl(url: String): String {
        // Until an area domain is loaded, the url is used unchanged.
        return areaDomain?.fixDomain(url) ?: url
    }

    /** The offer-wall ad request for [unitId] (blocking). */
    fun requestOffers(unitId: String): AdResult {
        val body = JSONObject().apply {
            put("app_id", RXSDK.appId)
            put("unit_id", unitId)
            put("user_id", RXWallImpl.getInstance().userId)
            put("sdk_version", Const.Params.SdkVersion)
            put("sdk_version_name", Const.Params.SdkVersionName)
            put("platform", Const.Params.System)
        }
        val json = HttpClient.postJson(Const.ApiUrls.RX_OW_AD_URL, body)
        // Any failure becomes an empty AdResult with OW_REQUEST_FAILED, so callers never get null.
        if (json == null || json.optInt("code", -1) != 0) {
            return AdResult("", JSONArray(), RXError.OW_REQUEST_FAILED)
        }
        // A missing data array becomes an empty one.
        return AdResult(json.optString("request_id"), json.optJSONArray("data") ?: JSONArray(), null)
    }

    /**
     * Blocking: one offer-wall offer of the unit ([AdResult.firstOffer]), made by [create] and filled from the answer.
     */
    fun <T : OfferOWBase> requestOffer(
        unitId: String,
        onError: (RXError) -> Unit,
        create: () -> T,
        valid: (T) -> Boolean
    ): T? {
        val response = requestOffers(unitId)
        // Each created offer gets the unit id parsed in and the response's requestId.
        return response.firstOffer(onError, valid) { json ->
            create().apply {
                parseJson(unitId, json)
                requestId = response.requestId
            }
        }
    }

    /** The wall's config for an offer-wall ad of [adType] (OWUnitManager.AD_TYPE_*). */
    fun createConfig(offer: OfferOWBase, adType: Int): OWConfig {
        return OWConfig(
            RXSDK.appId,
            offer.unitId,
            adType,
            offer.imageCrid,
            offer.offerWallImpressionUrl,
            offer.appendParams,
            getSetting(offer.unitId) ?: OWSetting().apply { unitId = offer.unitId }
        )
    }
}
