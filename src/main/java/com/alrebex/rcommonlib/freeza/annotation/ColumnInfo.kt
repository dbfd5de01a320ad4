/*
 * Marks an entity field as a column stored under name.
 */
package com.alrebex.rcommonlib.freeza.annotation

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColumnInfo(val name: String)
