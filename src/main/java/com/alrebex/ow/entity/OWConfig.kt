/*
 * Carries seven ad configuration values, including a nested OWSetting, across Parcel boundaries.
 * The Parcel constructor must read the fields in exactly the order and with the types that
 * writeToParcel writes them. If the two orders drift apart, fields are restored into the wrong
 * properties.
 */
package com.alrebex.ow.entity

import android.os.Parcel
import android.os.Parcelable
import com.alrebex.cache.database.entity.OWSetting

data class OWConfig(
    val appId: String?,
    val unitId: String?,
    val adType: Int,
    val resourceId: String?,
    val originImpressionUrl: String?,
    val originAppendParams: String?,
    val setting: OWSetting?
) : Parcelable {
    /**
     * Fields are read in write order: three strings, an int, three more strings, then the setting.
     * The setting is loaded with OWSetting's class loader.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(OWSetting::class.java.classLoader)
    )

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // When dest is null, nothing is written.
        dest?.let {
            parcel->
            parcel.writeString(appId)
            parcel.writeString(unitId)
            parcel.writeInt(adType)
            parcel.writeString(resourceId)
            parcel.writeString(originImpressionUrl)
            parcel.writeString(originAppendParams)
            // The incoming flags are passed on to the nested setting.
            parcel.writeParcelable(setting, flags)
        }
    }

    override fun describeContents(): Int {
        // Returning 0 declares no special contents, such as file descriptors.
        return 0
    }

    /**
     * Android's Parcel machinery looks up a static field named CREATOR to rebuild instances, and
     * naming the companion CREATOR supplies that field.
     */
    companion object CREATOR : Parcelable.Creator<OWConfig> {
        override fun createFromParcel(parcel: Parcel): OWConfig {
            return OWConfig(parcel)
        }

        override fun newArray(size: Int): Array<OWConfig?> {
            // The array starts filled with nulls for the framework to populate.
            return arrayOfNulls(size)
        }
    }

}
