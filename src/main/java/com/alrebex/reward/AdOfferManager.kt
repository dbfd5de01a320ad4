package com.alrebex.reward

import java.util.concurrent.ConcurrentHashMap

/**
 * The rewarded video shown for each unit, for its screen to find.
 */
object AdOfferManager {

    private val offers = ConcurrentHashMap<String, AdOffer>()

    fun putOffer(offer: AdOffer) {
        offers[offer.unitId] = offer
    }

    fun findOffer(unitId: String): AdOffer? = offers[unitId]
}
