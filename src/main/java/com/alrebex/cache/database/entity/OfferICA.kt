/*
 * Persisted record per offer id holding ica (default 3), a show count and an invalid time, with no
 * logic of its own.
 */
package com.alrebex.cache.database.entity

import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity

@Entity(tableName = "rx_offer_ica")
data class OfferICA(
    @ColumnInfo(name = "offer_id") val offerId: String = "",
    @ColumnInfo(name = "ica") val ica: Int = 3,
    @ColumnInfo(name = "show_counts") var showCounts: Int = 0,
    @ColumnInfo(name = "invalid_time") var invalidTime: Long = 0
)
