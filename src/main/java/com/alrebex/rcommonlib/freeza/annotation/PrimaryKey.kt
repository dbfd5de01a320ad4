/*
 * Marks the key column; autoGenerate leaves its value to SQLite.
 */
package com.alrebex.rcommonlib.freeza.annotation

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey(val autoGenerate: Boolean = false)
