/*
 * Hands out the writable SQLite database. The first time this instance opens it for an entity
 * class, it runs that class's CREATE TABLE IF NOT EXISTS, which is why the helper's onCreate and
 * onUpgrade do nothing.
 */
package com.alrebex.rcommonlib.freeza

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.ConcurrentHashMap

/**
 * The SQLite database of the entities. The table of an entity class is created on its first use.
 */
class Database(context: Context) {

    private val helper = object : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    private val createdTables: MutableSet<Class<*>> = ConcurrentHashMap.newKeySet()

    internal fun open(entityClass: Class<*>): SQLiteDatabase {
        val db = helper.writableDatabase
        // Two threads may both run the create for one class; IF NOT EXISTS turns the second into a
        // no-op.
        if (!createdTables.contains(entityClass)) {
            db.execSQL(EntityTable.of(entityClass).createSql)
            createdTables.add(entityClass)
        }
        return db
    }

    companion object {
        private const val DB_NAME = "rx_freeza.db"
        private const val DB_VERSION = 1
    }
}
