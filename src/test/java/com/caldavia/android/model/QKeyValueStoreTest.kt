/*
 * Queues writes of three value types plus a set-then-remove through QKeyValueStore, flushes them
 * with processQueue, and then reads the SQLite file directly to check each key's stored value and
 * type tag. blockUntilInitialized is called before any write. loadDbToInMemory then reads the
 * table back, and typed getters return the stored values.
 */
package com.caldavia.android.model

import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QKeyValueStoreTest {
    @Test
    fun queuedWritesReachTheDatabaseWithTheirTypesAndReadBack() {
        QKeyValueStore.blockUntilInitialized()
        QKeyValueStore.setString("name", "value")
        QKeyValueStore.setInteger("count", 7)
        QKeyValueStore.setJSONObject("json", JSONObject("""{"a":1}"""))
        QKeyValueStore.setString("gone", "x")
        QKeyValueStore.remove("gone")
        QKeyValueStore.processQueue()

        val path = RuntimeEnvironment.getApplication().getDatabasePath("Preferences.db").path
        val rows = HashMap<String, String>()
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT key_name, key_value, value_type FROM key_value_table", null).use {
                // Each row becomes key → "type:value", so the count row reads "INTEGER:7" and the
                // JSON row keeps its compact text form.
                while (it.moveToNext()) rows[it.getString(0)] = it.getString(2) + ":" + it.getString(1)
            }
        }
        assertEquals("TEXT:value", rows["name"])
        assertEquals("INTEGER:7", rows["count"])
        assertEquals("JSONOBJECT:{\"a\":1}", rows["json"])
        // A key that is set and then removed before the flush leaves no row at all.
        assertFalse(rows.containsKey("gone"))

        // The next start reads the table back into memory.
        QKeyValueStore.loadDbToInMemory()
        assertEquals(7, QKeyValueStore.getInteger("count"))
        assertEquals(1, QKeyValueStore.getJSONObject("json")!!.getInt("a"))
    }
}
