/*
 * Describes one unit's settings row in the rx_ow_setting table. A row is built either from a
 * server JSON object through fromJson or from defaults, and it is passed between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel must keep the same field
 * order, with cacheEndTime last. Because cacheEndTime sits outside the primary constructor, it
 * starts at six hours past creation and takes no part in equals, hashCode, copy or toString.
 */
package com.alrebex.cache.database.entity

import android.os.Parcel
import android.os.Parcelable
import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity
import com.alrebex.rcommonlib.freeza.annotation.PrimaryKey
import org.json.JSONObject

@Entity(tableName = "rx_ow_setting")
data class OWSetting(
    @ColumnInfo(name = "unit_id")
    @PrimaryKey
    var unitId: String,
    @ColumnInfo(name = "risk_control")
    var riskControl: Int,
    @ColumnInfo(name = "app_image")
    var appImage: String,
    @ColumnInfo(name = "vc_name")
    var vcName: String,
    @ColumnInfo(name = "vc_icon")
    var vcIcon: String,
    @ColumnInfo(name = "color")
    var color: Int,
    @ColumnInfo(name = "daily_download_cap")
    var dailyDownloadCap: Int,
    @ColumnInfo(name = "refresh_internal")
    var refreshInternal: Int,
    @ColumnInfo(name = "area_domain_cachetime")
    var areaDomainCacheTime: Int,
    @ColumnInfo(name = "pending_show")
    var pendingShow: Int,
    @ColumnInfo(name = "jump_type")
    var jumpType: Int,
    @ColumnInfo(name = "module_color")
    var moduleColor: String,
    @ColumnInfo(name = "prize_show")
    var prizeShow: Int
) : Parcelable {

    /**
     * These defaults mostly match the fromJson fallbacks, such as refreshInternal 5*60*1000 =
     * 300,000 ms, but areaDomainCacheTime is 0 here and 360 in fromJson.
     */
    constructor() : this(
        unitId = "",
        riskControl = 1,
        appImage = "",
        vcName = "",
        vcIcon = "",
        color = 1,
        dailyDownloadCap = 1,
        refreshInternal = 5 * 60 * 1000,
        areaDomainCacheTime = 0,
        pendingShow = 1,
        jumpType = 2,
        moduleColor = "",
        prizeShow = 2
    )

    /**
     * This value is not read from JSON, so it always starts at creation time plus 21,600,000 ms;
     * within this class only the Parcel constructor replaces it.
     */
    @ColumnInfo(name = "cache_end_time")
    var cacheEndTime: Long = System.currentTimeMillis() + 6 * 60 * 60 * 1000

    /**
     * Reads fields in exactly the order writeToParcel writes them, and a null string becomes "".
     * Changing one side without the other shifts every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt()
    ) {
        // Runs after the primary constructor has already set the six-hour default, so the value
        // from the parcel wins.
        cacheEndTime = parcel.readLong()
    }

    /**
     * A null parcel is ignored and nothing is written.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        if (parcel != null) {
            parcel.writeString(unitId)
            parcel.writeInt(riskControl)
            parcel.writeString(appImage)
            parcel.writeString(vcName)
            parcel.writeString(vcIcon)
            parcel.writeInt(color)
            parcel.writeInt(dailyDownloadCap)
            parcel.writeInt(refreshInternal)
            parcel.writeInt(areaDomainCacheTime)
            parcel.writeInt(pendingShow)
            parcel.writeInt(jumpType)
            parcel.writeString(moduleColor)
            parcel.writeInt(prizeShow)
            parcel.writeLong(cacheEndTime)
        }
    }

    override fun describeContents(): Int = 0


    /**
     * fromJson 读取的字段：
     *     "rc"              -> riskControl，风控检测
     *     "aim"             -> appImage
     *     "vcn"             -> vcName
     *     "vcico"           -> vcIcon
     *     "color"           -> color
     *     "ddlc"            -> dailyDownloadCap，当天可下载offer数最大限额
     *     "hpri"            -> refreshInternal，ow缓存刷新间隔
     *     "gad_ct"          -> areaDomainCacheTime，广告域名地域检测缓存时长
     *     "sp"              -> pendingShow
     *     "jt"              -> jumpType，跳转方式
     *     "module_color"    -> moduleColor
     *     "app_incentive"   -> prizeShow
     */
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OWSetting> {
            override fun createFromParcel(parcel: Parcel): OWSetting {
                return OWSetting(parcel)
            }

            override fun newArray(size: Int): Array<OWSetting?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns null only when settingObject is null. Each missing key falls back to a default,
         * so an empty object yields a setting with all defaults and the given unitId.
         */
        fun fromJson(unitId: String, settingObject: JSONObject?): OWSetting? {
            if (settingObject != null) {
                // optInt also accepts numeric strings, so "rc":"0" gives 0, while a non-numeric
                // value gives the fallback.
                val riskControl = settingObject.optInt("rc", 1)
                val appImage = settingObject.optString("aim", "")
                val vcName = settingObject.optString("vcn", "")
                val vcIcon = settingObject.optString("vcico", "")
                val color = settingObject.optInt("color", 1)
                val dailyDownloadCap = settingObject.optInt("ddlc", 1)
                val refreshInternal = settingObject.optInt("hpri", 5 * 60 * 1000)
                val areaDomainCacheTime = settingObject.optInt("gad_ct", 360)
                val pendingShow = settingObject.optInt("sp", 1)
                val jumpType = settingObject.optInt("jt", 2)
                // With no fallback given, a missing key yields an empty string.
                val moduleColor = settingObject.optString("module_color")
                // app_incentive is read as a string and then parsed. "1" gives 1, while a
                // non-numeric value such as "yes" fails to parse and prizeShow stays 2.
                val prizeShowSetting = settingObject.optString("app_incentive", "2")
                var prizeShow = 2
                try {
                    prizeShow = Integer.parseInt(prizeShowSetting)
                } catch (e: NumberFormatException) {

                }

                return OWSetting(
                    unitId = unitId,
                    riskControl = riskControl,
                    appImage = appImage,
                    vcName = vcName,
                    vcIcon = vcIcon,
                    color = color,
                    dailyDownloadCap = dailyDownloadCap,
                    refreshInternal = refreshInternal,
                    areaDomainCacheTime = areaDomainCacheTime,
                    pendingShow = pendingShow,
                    jumpType = jumpType,
                    moduleColor = moduleColor,
                    prizeShow = prizeShow
                )
            }
            return null
        }
    }
}
