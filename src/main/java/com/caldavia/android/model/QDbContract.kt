/*
 * Defines the SQLite schema of Preferences.db: a single key-value table whose rows hold a key name
 * as the primary key, the value as text, and a value_type text column. The create and drop
 * statements are built from the table's column constants, so renaming a column constant changes
 * the SQL as well.
 */
package com.caldavia.android.model

import android.provider.BaseColumns

object QDbContract {

    const val DATABASE_NAME = "Preferences.db"

    const val DATABASE_VERSION = 1

    private const val COMMA_SEP = ", "

    const val INT_TYPE = "INTEGER"
    const val LONG_TYPE = "LONG"
    const val STRING_TYPE = "TEXT"
    const val BOOLEAN_TYPE = "BOOLEAN"
    const val DOUBLE_TYPE = "DOUBLE"
    const val JSON_OBJECT_TYPE = "JSONOBJECT"
    const val JSON_ARRAY_TYPE = "JSONARRAY"

    /**
     * Yields CREATE TABLE key_value_table (key_name TEXT PRIMARY KEY, key_value TEXT, value_type
     * TEXT).
     */
    const val SQL_CREATE_TABLE_SINGLE_VALUE =
            "CREATE TABLE " + SingleValueTable.TABLE_NAME + " (" +
                    SingleValueTable.COLUMN_KEY_NAME + " " + STRING_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    SingleValueTable.COLUMN_KEY_VALUE + " " + STRING_TYPE + COMMA_SEP +
                    SingleValueTable.COLUMN_VALUE_TYPE + " " + STRING_TYPE + ")"

    const val SQL_DELETE_TABLE_SINGLE_VALUE =
            "DROP TABLE IF EXISTS " + SingleValueTable.TABLE_NAME

    /**
     * BaseColumns only contributes constants such as _ID, and the create statement does not use
     * them.
     */
    object SingleValueTable : BaseColumns {

        const val TABLE_NAME = "key_value_table"

        const val COLUMN_KEY_NAME = "key_name"

        const val COLUMN_KEY_VALUE = "key_value"

        const val COLUMN_VALUE_TYPE = "value_type"
    }
}
