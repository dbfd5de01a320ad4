/*
 * Maps an @Entity class to its SQLite table by reflection: the table name, the @ColumnInfo fields
 * in superclass-first order, the CREATE TABLE statement, ContentValues for writes, and entity
 * objects built from cursor rows. of() builds one instance per class and caches it, so the
 * reflection cost is paid on first use. BaseDao and Database reach the mapping only through of().
 * Fields are made accessible so that private ones can be read and set.
 */
package com.alrebex.rcommonlib.freeza

import android.content.ContentValues
import android.database.Cursor
import com.alrebex.rcommonlib.freeza.annotation.ColumnInfo
import com.alrebex.rcommonlib.freeza.annotation.Entity
import com.alrebex.rcommonlib.freeza.annotation.PrimaryKey
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * The table of an [Entity] class: its name and its [ColumnInfo] fields, inherited ones included.
 * Rows are read and written straight into the fields, so no setter runs.
 */
internal class EntityTable private constructor(entityClass: Class<*>) {

    class Column(val name: String, val field: Field, val primaryKey: PrimaryKey?) {
        val autoGenerate: Boolean
            get() = primaryKey?.autoGenerate == true
    }

    val name: String = (entityClass.getAnnotation(Entity::class.java)
        ?: throw IllegalArgumentException("${entityClass.name} is not an @Entity")).tableName

    /**
     * The class chain is walked up to Object and then reversed, so a superclass's columns come
     * before a subclass's; static and unannotated fields are left out.
     */
    val columns: List<Column> = generateSequence<Class<*>>(entityClass) { it.superclass }
        .toList()
        .asReversed()
        .flatMap { it.declaredFields.asList() }
        .filter { !Modifier.isStatic(it.modifiers) && it.isAnnotationPresent(ColumnInfo::class.java) }
        .map { field ->
            field.isAccessible = true
            Column(field.getAnnotation(ColumnInfo::class.java)!!.name, field, field.getAnnotation(PrimaryKey::class.java))
        }

    /**
     * The entity is built through its constructor with the fewest parameters, given zero values,
     * so that entities without a no-arg constructor load too; the columns then overwrite the fields.
     */
    private val constructor: Constructor<*> = entityClass.declaredConstructors
        .minBy { it.parameterCount }
        .apply { isAccessible = true }

    val createSql: String
        get() = columns.joinToString(", ", "CREATE TABLE IF NOT EXISTS `$name` (", ")") { column ->
            buildString {
                append("`${column.name}` ${sqlType(column.field.type)}")
                if (column.primaryKey != null) append(" PRIMARY KEY")
                if (column.autoGenerate) append(" AUTOINCREMENT")
            }
        }

    /**
     * The values of every column but the auto generated key.
     */
    fun toValues(entity: Any): ContentValues = ContentValues().apply {
        for (column in columns) {
            // SQLite assigns the auto generated key, so it is left out of inserts and updates.
            if (column.autoGenerate) continue
            // Keys are quoted with backticks because they are placed into the SQL as column names.
            val key = "`${column.name}`"
            // Enums are stored by name and dates as epoch milliseconds; Short, Byte, Char and any
            // other type fall to toString().
            when (val value = column.field.get(entity)) {
                null -> putNull(key)
                is Int -> put(key, value)
                is Long -> put(key, value)
                is Double -> put(key, value)
                is Float -> put(key, value)
                is Boolean -> put(key, value)
                is Enum<*> -> put(key, value.name)
                is Date -> put(key, value.time)
                else -> put(key, value.toString())
            }
        }
    }

    fun read(cursor: Cursor): Any {
        // Constructor parameters get zeroValue defaults. A column that is missing from the cursor,
        // or null in the row, leaves its field as the constructor set it.
        val entity = constructor.newInstance(*constructor.parameterTypes.map { zeroValue(it) }.toTypedArray())
        for (column in columns) {
            val index = cursor.getColumnIndex(column.name)
            if (index < 0 || cursor.isNull(index)) continue
            val value: Any = when (column.field.type) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> cursor.getInt(index)
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> cursor.getLong(index)
                Double::class.javaPrimitiveType, Double::class.javaObjectType -> cursor.getDouble(index)
                Float::class.javaPrimitiveType, Float::class.javaObjectType -> cursor.getFloat(index)
                // Any non-zero integer reads back as true.
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> cursor.getInt(index) != 0
                Short::class.javaPrimitiveType, Short::class.javaObjectType -> cursor.getShort(index)
                Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> cursor.getInt(index).toByte()
                // A char column holds text, and its first character is taken.
                Char::class.javaPrimitiveType, Char::class.javaObjectType -> cursor.getString(index)[0]
                Date::class.java -> Date(cursor.getLong(index))
                else -> if (column.field.type.isEnum) {
                    // The constant whose name equals the stored text is used; first throws
                    // NoSuchElementException when no name matches.
                    column.field.type.enumConstants.first { (it as Enum<*>).name == cursor.getString(index) }
                } else {
                    cursor.getString(index)
                }
            }
            column.field.set(entity, value)
        }
        return entity
    }

    companion object {

        private val tables = ConcurrentHashMap<Class<*>, EntityTable>()

        /**
         * Concurrent first calls for one class may each build a table, but the map keeps only one
         * of them.
         */
        fun of(entityClass: Class<*>): EntityTable = tables.getOrPut(entityClass) { EntityTable(entityClass) }

        /**
         * Int, Long and Boolean map to INTEGER, Double and Float to REAL, and every other type,
         * dates and enums included, to TEXT.
         */
        private fun sqlType(type: Class<*>): String = when (type) {
            Int::class.javaPrimitiveType, Int::class.javaObjectType,
            Long::class.javaPrimitiveType, Long::class.javaObjectType,
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> "INTEGER"
            Double::class.javaPrimitiveType, Double::class.javaObjectType,
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> "REAL"
            else -> "TEXT"
        }

        /**
         * String gets an empty string and each primitive its zero; boxed types and all others get
         * null.
         */
        private fun zeroValue(type: Class<*>): Any? = when (type) {
            String::class.java -> ""
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            Double::class.javaPrimitiveType -> 0.0
            Float::class.javaPrimitiveType -> 0f
            Boolean::class.javaPrimitiveType -> false
            Short::class.javaPrimitiveType -> 0.toShort()
            Byte::class.javaPrimitiveType -> 0.toByte()
            Char::class.javaPrimitiveType -> 0.toChar()
            else -> null
        }
    }
}
