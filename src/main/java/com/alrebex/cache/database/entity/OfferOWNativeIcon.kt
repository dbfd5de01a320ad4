package com.alrebex.cache.database.entity

import com.alrebex.rcommonlib.freeza.annotation.Entity

@Entity(tableName = "rx_offer_ow_native_icon")
class OfferOWNativeIcon : OfferOWBase() {

    /**
     * Whether the cached offer is younger than the given number of seconds.
     */
    fun isCacheValid(cacheTime: Long): Boolean {
        // The stored cacheTime is epoch millis and the argument is seconds, so 60 keeps the offer
        // valid for 60000 ms.
        return System.currentTimeMillis() - this.cacheTime < cacheTime * 1000
    }

    /**
     * Determine whether the current offer data is valid.
     */
    val isParamsValid: Boolean
        get() = icon.isNotEmpty() || imageUrl.isNotEmpty()
}
