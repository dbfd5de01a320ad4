package com.alrebex.cache.database.entity

import android.text.TextUtils

import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity
import com.alrebex.rcommonlib.freeza.annotation.PrimaryKey

@Entity(tableName = "rx_offer_ow_flowicon")
class OfferOWFlowIcon : OfferOWBase() {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private var rowId: Int = 0

    val id: Int
        get() = rowId

    /**
     * Gives null instead of an empty string when imageUrl is empty.
     */
    val preloadImageUrl: String?
        get() = if (!TextUtils.isEmpty(imageUrl)) imageUrl else null

    /**
     * Determine whether the current offer data is valid.
     */
    val isParamsValid: Boolean
        get() = imageUrl.isNotEmpty()

    companion object {
    }
}
