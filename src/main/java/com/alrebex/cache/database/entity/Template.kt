/*
 * Maps one row of the template table, keyed by unit_id, to a mutable data class. Every property
 * has a default, so Template() builds a row with an empty unitId, zero numbers and an empty
 * templateCta.
 */
package com.alrebex.cache.database.entity

import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity
import com.alrebex.rcommonlib.freeza.annotation.PrimaryKey

@Entity(tableName = "template")
data class Template(
    @PrimaryKey
    @ColumnInfo(name = "unit_id")
    var unitId: String = "",
    @ColumnInfo(name = "template_id")
    var templateId: Int = 0,
    @ColumnInfo(name = "template_adtype")
    var templateAdType: Int = 0,
    @ColumnInfo(name = "template_ori")
    var templateOrientation: Int = 0,
    @ColumnInfo(name = "template_cta")
    var templateCta: String = "",
    @ColumnInfo(name = "template_time")
    var templateTime: Long = 0L,
  )
