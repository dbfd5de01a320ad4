/*
 * Marks a class as an entity stored in table tableName.
 */
package com.alrebex.rcommonlib.freeza.annotation

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Entity(val tableName: String)
