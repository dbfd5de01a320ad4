/*
 * Names the column that a DAO method parameter is matched against.
 */
package com.alrebex.rcommonlib.freeza.annotation

@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Parameter(val columnName: String)
