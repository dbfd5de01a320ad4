/*
 * Entry point of the SDK. init checks the app id and the stored GDPR flag, then in a
 * TimerUtil.execute task either reuses the cached unit settings or fetches them, and reports the
 * result through TimerUtil.post. The state shared across calls is appId, an initializing flag
 * guarded by the object's lock, and initializedApp, the Application that was current when init
 * succeeded. isInitialized compares initializedApp with SdkCore's current Application, so after
 * SdkCore is bound to another Application the SDK counts as uninitialised until init runs again.
 * Every load on the dispatcher from createRXSdkAd runs that check before handing the request to
 * the loader for its ad type.
 */
package com.alrebex

import android.app.Application
import android.content.Context
import com.alrebex.banner.SdkBannerLoader
import com.alrebex.cache.database.dao.SettingDao
import com.alrebex.cache.database.dao.TemplateDao
import com.alrebex.cache.database.entity.Setting
import com.alrebex.cache.database.entity.Template
import com.alrebex.flowicon.SdkFlowIconLoader
import com.alrebex.interstitial.SdkInterstitialLoader
import com.alrebex.nativead.SdkNativeLoader
import com.alrebex.nativeicon.SdkNativeIconLoader
import com.alrebex.net.HttpClient
import com.alrebex.out.RXAdInfo
import com.alrebex.out.RXSdkAd
import com.alrebex.ow.api.RXWallImpl
import com.alrebex.ow.flowicon.SdkOWFlowIconLoader
import com.alrebex.ow.nativead.SdkOWNativeLoader
import com.alrebex.ow.nativeicon.SdkOWNativeIconLoader
import com.alrebex.rcommonlib.tools.TimerUtil
import com.alrebex.rcommonlib.utils.RXLogUtil
import com.alrebex.rcommonlib.utils.SpUtils
import com.alrebex.reward.SdkRewardVideoLoader
import com.alrebex.splash.SdkSplashLoader
import com.alrebex.tools.BaseInfoProvider
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RXSDK {

    interface RXSDKInitListener {
        fun onSDKInitSuccess()

        fun onSDKInitFailure(rxError: RXError?)
    }

    /**
     * SETTING_PREF is the preference file for the cache time and app id that isSettingCacheValid
     * reads; the GDPR flag is kept in the SDK's own preference file instead.
     */
    private const val SETTING_PREF = "rx_setting"
    private const val SETTING_CACHE_TIME = "cache_time"
    private const val SETTING_APP_ID = "app_id"
    private const val GDPR_AUTH_KEY = "sp_sdk_gdpr_auth"

    /**
     * The app id given to [init].
     */
    @Volatile
    var appId: String = ""
        /**
         * Written only inside init's lock after a successful setup, so it stays empty until the
         * first success.
         */
        private set

    @Volatile
    private var initializing = false

    @Volatile
    private var initializedApp: Application? = null

    fun isInitialized(): Boolean {
        // Read once into a local so the null check and the identity comparison use the same value.
        val app = initializedApp
        return app != null && app === SdkCore.getInstance().application
    }

    /**
     * Whether the user gave the GDPR authority; true until [setGDPRAuth] says otherwise.
     */
    fun isGDPRAuth(): Boolean {
        // When SdkCore has no context yet, or nothing was stored, the answer is true.
        return sdkPreferences()?.getBoolean(GDPR_AUTH_KEY, true) ?: true
    }

    fun setGDPRAuth(auth: Boolean) {
        // Without a context the call does nothing, so the flag is not stored.
        sdkPreferences()?.edit()?.putBoolean(GDPR_AUTH_KEY, auth)?.apply()
    }

    fun init(appId: String, listener: RXSDKInitListener?) {
        // Each early exit calls the listener at once on the caller's thread, while fetch results
        // arrive later through TimerUtil.post.
        if (appId.isEmpty()) {
            listener?.onSDKInitFailure(RXError.EMPTY_APP_ID)
            return
        }
        if (!isGDPRAuth()) {
            listener?.onSDKInitFailure(RXError.NO_GDPR_AUTH)
            return
        }
        synchronized(this) {
            // A second call during a running init fails at once with INITIALIZING; the first
            // call's listener still gets its own result.
            if (initializing) {
                listener?.onSDKInitFailure(RXError.INITIALIZING)
                return
            }
            initializing = true
        }
        // Captured before the task starts, so initializedApp records the Application that was
        // current when init was called.
        val application = SdkCore.getInstance().application
        TimerUtil.execute {
            // A valid cache skips the network; otherwise fetchSettings returns null on success or
            // the error.
            val error = if (isSettingCacheValid(appId)) null else fetchSettings(appId)
            synchronized(this) {
                // The flag is cleared on both outcomes so a failed init can be retried; appId and
                // initializedApp change only on success, so a failed retry keeps the state of an
                // earlier success.
                initializing = false
                if (error == null) {
                    this.appId = appId
                    initializedApp = application
                }
            }
            // The listener runs after the state is published, so isInitialized already answers
            // true inside onSDKInitSuccess, and ads can be loaded from that callback.
            TimerUtil.post {
                if (error == null) {
                    RXLogUtil.d("RXSDK init success, app id $appId")
                    listener?.onSDKInitSuccess()
                } else {
                    RXLogUtil.d("RXSDK init failure: $error")
                    listener?.onSDKInitFailure(error)
                }
            }
        }
    }

    fun createRXSdkAd(): RXSdkAd {
        // Each call returns a new dispatcher; it keeps no state of its own.
        return SdkAdDispatcher()
    }

    private fun sdkPreferences() = SdkCore.getInstance().context
        ?.getSharedPreferences(Const.SpSdkKeys.SP_SDK, Context.MODE_PRIVATE)

    /**
     * The cache counts only when SettingDao reports it fresh and it was fetched for this same app
     * id; with app id a cached and b requested, a fetch runs even within the cache time.
     */
    private fun isSettingCacheValid(appId: String): Boolean {
        val context = SdkCore.getInstance().context
        val database = SdkCore.getInstance().getDatabase()
        return SettingDao(database).isCacheValid()
                && SpUtils.get(context, SETTING_PREF, SETTING_APP_ID, "") == appId
    }

    /**
     * Fetches the units' settings and templates of the app and stores them; the error, or null.
     */
    private fun fetchSettings(appId: String): RXError? {
        // The request body starts from the fields in BaseInfoProvider.baseInfoMap, with app_id
        // added.
        val body = JSONObject(BaseInfoProvider.baseInfoMap)
        body.put("app_id", appId)
        // A null reply becomes SERVE_ERROR, and text that is not a JSON object becomes
        // BAD_INIT_RESPONSE.
        val text = HttpClient.post(Const.ApiUrls.RSTANDARD_SETTING_URL, body)
            ?: return RXError.SERVE_ERROR
        val answer = try {
            JSONObject(text)
        } catch (e: JSONException) {
            return RXError.BAD_INIT_RESPONSE
        }
        // A missing code is read as -1, so only an explicit code of 0 goes on.
        if (answer.optInt("code", -1) != 0) {
            return RXError.SERVE_ERROR
        }
        val data = answer.optJSONObject("data") ?: return RXError.BAD_INIT_RESPONSE
        val answerAppId = data.optString("app_id")
        // An empty or absent app_id in the reply is accepted; only a different non-empty one
        // fails, for example a reply for b to a request for a gives APP_ID_NOT_MATCH.
        if (answerAppId.isNotEmpty() && answerAppId != appId) {
            return RXError.APP_ID_NOT_MATCH
        }
        val database = SdkCore.getInstance().getDatabase()
        val settingDao = SettingDao(database)
        // A missing array is skipped and each entry goes to updateOrAddSetting; nothing here
        // deletes rows for units the reply leaves out.
        data.optJSONArray("settings").forEachObject { settingDao.updateOrAddSetting(parseSetting(it)) }
        val templateDao = TemplateDao(database)
        data.optJSONArray("templates").forEachObject { templateDao.updateOrAddTemplate(parseTemplate(it)) }
        val context = SdkCore.getInstance().context
        // The cache time and app id are written only after both tables are updated, so a failure
        // before this point leaves the previous markers as they were.
        SpUtils.put(context, SETTING_PREF, SETTING_CACHE_TIME, System.currentTimeMillis())
        SpUtils.put(context, SETTING_PREF, SETTING_APP_ID, appId)
        return null
    }

    private inline fun JSONArray?.forEachObject(action: (JSONObject) -> Unit) {
        if (this == null) {
            return
        }
        // Walks by index because JSONArray is not Iterable; optJSONObject yields null for entries
        // that are not objects, and those are skipped.
        for (i in 0 until length()) {
            optJSONObject(i)?.let(action)
        }
    }

    private fun parseSetting(json: JSONObject): Setting {
        // Each absent field falls back to the value in a default Setting, so the fallbacks come
        // from the Setting constructor; an absent unit_id becomes the empty string.
        val def = Setting()
        return Setting(
            unitId = json.optString("unit_id"),
            closeButtonDelayTime = json.optInt("close_button_delay_time", def.closeButtonDelayTime),
            closeButtonPos = json.optInt("close_button_pos", def.closeButtonPos),
            adCacheTime = json.optLong("ad_cache_time", def.adCacheTime),
            positionX = json.optInt("position_x", def.positionX),
            positionY = json.optInt("position_y", def.positionY),
            dragEnable = json.optInt("drag_enable", def.dragEnable),
            halfHidden = json.optInt("half_hidden", def.halfHidden),
            reShowTime = json.optInt("reshow_time", def.reShowTime),
            arEnable = json.optInt("auto_refresh", def.arEnable),
            shackEnable = json.optInt("shack_enable", def.shackEnable),
            shackHint = json.optString("shack_hint", def.shackHint),
            close2Interactive = json.optInt("close_to_interactive", def.close2Interactive)
        )
    }

    private fun parseTemplate(json: JSONObject): Template {
        // Unlike parseSetting, absent fields fall back to org.json's own defaults: 0 for numbers
        // and the empty string for text.
        return Template(
            unitId = json.optString("unit_id"),
            templateId = json.optInt("template_id"),
            templateAdType = json.optInt("template_adtype"),
            templateOrientation = json.optInt("template_ori"),
            templateCta = json.optString("template_cta"),
            templateTime = json.optLong("template_time")
        )
    }

    /**
     * The RXSdkAd handed to the host: checks the state of the SDK and the unit id, then hands the
     * request to the module of the ad type.
     */
    private class SdkAdDispatcher : RXSdkAd {

        /**
         * The order decides which error is reported: an uninitialised SDK gives NOT_INITIALIZED
         * even when the unit id is also empty, and the user-id rule applies only when offerWall is
         * true.
         */
        private fun check(unitId: String, offerWall: Boolean = false): RXError? {
            return when {
                !isInitialized() -> RXError.NOT_INITIALIZED
                unitId.isEmpty() -> RXError.EMPTY_UNIT_ID
                offerWall && RXWallImpl.getInstance().userId.isEmpty() -> RXError.OW_USER_ID_IS_NULL
                else -> null
            }
        }

        /**
         * Hands the request to the module [create] makes, or tells [fail] why it can't ([check], or
         * [RXError.AD_MISSING_AD_LIBRARY] when the module is missing).
         */
        private inline fun <T : RXSdkAd> dispatch(
            unitId: String,
            create: () -> T,
            fail: (RXError) -> Unit,
            offerWall: Boolean = false,
            load: (T) -> Unit
        ) {
            val error = check(unitId, offerWall)
            if (error != null) {
                fail(error)
                return
            }
            // A LinkageError while constructing the loader, such as NoClassDefFoundError, reaches
            // fail as AD_MISSING_AD_LIBRARY and is not thrown to the host.
            val loader = try {
                create()
            } catch (e: LinkageError) {
                RXLogUtil.e("ad library missing: $e")
                fail(RXError.AD_MISSING_AD_LIBRARY)
                return
            }
            // The load runs outside the try, so errors raised by the load itself are not caught
            // here.
            load(loader)
        }

        override fun loadInterstitial(unitId: String, adListener: RXSdkAd.RXInterstitialAdListener) {
            // Overloads without a price pass 0.0, which is also the price a failure's RXAdInfo
            // then carries.
            loadInterstitial(unitId, 0.0, adListener)
        }

        override fun loadInterstitial(
            unitId: String,
            price: Double,
            adListener: RXSdkAd.RXInterstitialAdListener
        ) {
            dispatch(unitId, { SdkInterstitialLoader() }, { adListener.failure(RXAdInfo(unitId, price), it) }) {
                it.loadInterstitial(unitId, price, adListener)
            }
        }

        override fun loadRewardVideo(unitId: String, adListener: RXSdkAd.RXRewardVideoAdListener) {
            loadRewardVideo(unitId, 0.0, adListener)
        }

        override fun loadRewardVideo(
            unitId: String,
            price: Double,
            adListener: RXSdkAd.RXRewardVideoAdListener
        ) {
            dispatch(unitId, { SdkRewardVideoLoader() }, { adListener.failure(RXAdInfo(unitId, price), it) }) {
                it.loadRewardVideo(unitId, price, adListener)
            }
        }

        override fun loadNative(
            context: Context,
            unitId: String,
            layout: Int,
            adListener: RXSdkAd.RXNativeAdListener
        ) {
            loadNative(context, unitId, layout, 0.0, adListener)
        }

        override fun loadNative(
            context: Context,
            unitId: String,
            layout: Int,
            price: Double,
            adListener: RXSdkAd.RXNativeAdListener
        ) {
            // Native listeners take a list of errors, so the single error is wrapped with listOf.
            dispatch(unitId, { SdkNativeLoader() }, { adListener.failure(RXAdInfo(unitId, price), listOf(it)) }) {
                it.loadNative(context, unitId, layout, price, adListener)
            }
        }

        override fun loadSplash(unitId: String, ttl: Int, adListener: RXSdkAd.RXSplashAdListener) {
            loadSplash(unitId, ttl, 0.0, adListener)
        }

        override fun loadSplash(
            unitId: String,
            ttl: Int,
            price: Double,
            adListener: RXSdkAd.RXSplashAdListener
        ) {
            dispatch(unitId, { SdkSplashLoader() }, { adListener.failure(RXAdInfo(unitId, price), it) }) {
                it.loadSplash(unitId, ttl, price, adListener)
            }
        }

        override fun loadBanner(
            context: Context,
            unitId: String,
            adListener: RXSdkAd.RXBannerAdListener
        ) {
            loadBanner(context, unitId, 0.0, adListener)
        }

        override fun loadBanner(
            context: Context,
            unitId: String,
            price: Double,
            adListener: RXSdkAd.RXBannerAdListener
        ) {
            dispatch(unitId, { SdkBannerLoader() }, { adListener.failure(RXAdInfo(unitId, price), it) }) {
                it.loadBanner(context, unitId, price, adListener)
            }
        }

        override fun loadFlowIcon(unitId: String, adListener: RXSdkAd.RXFlowIconAdListener) {
            // Flow-icon and native-icon units carry no price, so their RXAdInfo is built from the
            // unit id alone.
            dispatch(unitId, { SdkFlowIconLoader() }, { adListener.failure(RXAdInfo(unitId), it) }) {
                it.loadFlowIcon(unitId, adListener)
            }
        }

        override fun loadOWFlowIcon(unitId: String, adListener: RXSdkAd.RXOWFlowIconAdListener) {
            // offerWall = true adds the user-id check, so this load fails with OW_USER_ID_IS_NULL
            // until the wall has a user id.
            dispatch(
                unitId, { SdkOWFlowIconLoader() }, { adListener.failure(RXAdInfo(unitId), it) }, offerWall = true
            ) {
                it.loadOWFlowIcon(unitId, adListener)
            }
        }

        override fun loadOWNativeIcon(unitId: String, adListener: RXSdkAd.RXOWNativeIconAdListener) {
            dispatch(
                unitId, { SdkOWNativeIconLoader() }, { adListener.failure(RXAdInfo(unitId), it) }, offerWall = true
            ) {
                it.loadOWNativeIcon(unitId, adListener)
            }
        }

        override fun loadNativeIcon(unitId: String, adListener: RXSdkAd.RXNativeIconAdListener) {
            dispatch(unitId, { SdkNativeIconLoader() }, { adListener.failure(RXAdInfo(unitId), it) }) {
                it.loadNativeIcon(unitId, adListener)
            }
        }

        override fun loadOWNative(
            context: Context,
            unitId: String,
            layout: Int,
            adListener: RXSdkAd.RXOWNativeAdListener
        ) {
            dispatch(
                unitId, { SdkOWNativeLoader() }, { adListener.failure(RXAdInfo(unitId), listOf(it)) }, offerWall = true
            ) {
                it.loadOWNative(context, unitId, layout, adListener)
            }
        }
    }
}
