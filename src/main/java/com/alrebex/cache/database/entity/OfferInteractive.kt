/*
 * Interactive offer entity in its own table, using OfferBase's JSON mapping with an empty
 * parseJson hook.
 */
package com.alrebex.cache.database.entity

import com.alrebex.rcommonlib.freeza.annotation.Entity

import org.json.JSONObject

@Entity(tableName = "rx_offer_interactive")
class OfferInteractive : OfferBase() {

    override fun parseJson(json: JSONObject) {

    }

}
