/*
 * Interstitial offer row stored in table rx_offer_interstitial, adding no fields to those
 * inherited from OfferVideo.
 */
package com.alrebex.cache.database.entity

import com.alrebex.rcommonlib.freeza.annotation.Entity

@Entity(tableName = "rx_offer_interstitial")
class OfferInterstitial : OfferVideo()
