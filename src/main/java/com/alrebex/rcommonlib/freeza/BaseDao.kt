/*
 * Runs select, insert, update and delete for entity classes. Each one gets its table name and
 * column mapping from EntityTable, and opens the database through Database.open, which creates the
 * table the first time a class is used. where() builds the WHERE clause from two things: the
 * argsBlock values, and the @Parameter columns of the method that encloses argsBlock, which are
 * found by reflection and cached per lambda class. A null value becomes an IS NULL test and binds
 * no argument, so the arguments stay in line with the ? placeholders.
 */
package com.alrebex.rcommonlib.freeza

import android.database.sqlite.SQLiteDatabase
import com.alrebex.rcommonlib.freeza.annotation.Parameter
import java.util.concurrent.ConcurrentHashMap

/**
 * The base of the DAOs.
 *
 * `argsBlock` gives the values of the WHERE clause; their columns are the [Parameter] parameters,
 * in order, of the DAO method whose body holds the lambda. `operatorBlock` gives the operator of
 * each value (`=` when missing); the conditions are joined with AND.
 */
open class BaseDao(private val database: Database) {

    fun <T> select(
        entityClass: Class<T>,
        argsBlock: (() -> Array<out Any?>)? = null,
        operatorBlock: (() -> Array<String>)? = null,
        orderBy: String? = null,
        limit: Int? = null
    ): List<T> {
        val table = EntityTable.of(entityClass)
        val (clause, args) = where(argsBlock, operatorBlock)
        // use closes the cursor once every row is read; EntityTable.read builds each row and the
        // result is cast to T.
        database.open(entityClass)
            .query("`${table.name}`", null, clause, args, null, null, orderBy, limit?.toString())
            .use { cursor ->
                val result = ArrayList<T>(cursor.count)
                while (cursor.moveToNext()) {
                    result.add(entityClass.cast(table.read(cursor)))
                }
                return result
            }
    }

    fun insert(entity: Any): Long {
        val table = EntityTable.of(entity.javaClass)
        // CONFLICT_REPLACE replaces any row whose primary key already exists; the new row id is
        // returned.
        return database.open(entity.javaClass)
            .insertWithOnConflict("`${table.name}`", null, table.toValues(entity), SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun update(
        entity: Any,
        argsBlock: (() -> Array<out Any?>)?,
        operatorBlock: (() -> Array<String>)? = null
    ): Int {
        val table = EntityTable.of(entity.javaClass)
        val (clause, args) = where(argsBlock, operatorBlock)
        // Returns the count of rows changed; a null argsBlock passes a null clause, which the
        // platform applies to every row.
        return database.open(entity.javaClass).update("`${table.name}`", table.toValues(entity), clause, args)
    }

    fun delete(
        entityClass: Class<*>,
        argsBlock: (() -> Array<out Any?>)?,
        operatorBlock: (() -> Array<String>)? = null
    ): Int {
        val table = EntityTable.of(entityClass)
        val (clause, args) = where(argsBlock, operatorBlock)
        return database.open(entityClass).delete("`${table.name}`", clause, args)
    }

    private fun where(
        argsBlock: (() -> Array<out Any?>)?,
        operatorBlock: (() -> Array<String>)?
    ): Pair<String?, Array<String>?> {
        if (argsBlock == null) return Pair(null, null)
        val values = argsBlock()
        val columns = parameterColumns(argsBlock)
        val operators = operatorBlock?.invoke()
        // Example: values (5, null) with columns id and name and operators [">"] give `id` > ? AND
        // `name` IS NULL, with the single argument "5"; an empty array gives an empty clause.
        val clause = values.indices.joinToString(" AND ") { i ->
            if (values[i] == null) "`${columns[i]}` IS NULL" else "`${columns[i]}` ${operators?.getOrNull(i) ?: "="} ?"
        }
        // Booleans become "1" and "0" to match the integers that toValues stores them as; other
        // values go in as toString().
        val args = values.filterNotNull().map { value ->
            when (value) {
                is Boolean -> if (value) "1" else "0"
                else -> value.toString()
            }
        }.toTypedArray()
        return Pair(clause, args)
    }

    private companion object {

        val columnsByLambda = ConcurrentHashMap<Class<*>, List<String>>()

        /**
         * The [Parameter] columns of the method that encloses the lambda (lambdas are compiled as classes).
         */
        fun parameterColumns(lambda: Any): List<String> = columnsByLambda.getOrPut(lambda.javaClass) {
            lambda.javaClass.enclosingMethod.parameterAnnotations.mapNotNull { annotations ->
                annotations.filterIsInstance<Parameter>().firstOrNull()?.columnName
            }
        }
    }
}
