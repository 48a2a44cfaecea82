package com.caldavia.android.model

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.caldavia.android.Quora
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil
import java.io.File
import java.util.Collections
import java.util.HashMap
import java.util.LinkedList
import java.util.Queue
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Process-wide key/value store. Reads come from inMemoryMap, which is filled once from
 * key_value_table. Writes update the map at once and are queued, and they reach the database only
 * when processQueue runs.
 */
object QKeyValueStore {
    private val TAG = QUtil.makeTagName(QKeyValueStore::class.java)

    private const val PUT = 1
    private const val REMOVE = 2

    /**
     * Any other stored version makes getWritableDatabase drop and recreate key_value_table, so
     * raising this discards every persisted value.
     */
    private const val CURRENT_DATABASE_VERSION = 1
    private const val COLUMN_KEY_NAME = "key_name"
    private const val COLUMN_KEY_VALUE = "key_value"
    private const val COLUMN_VALUE_TYPE = "value_type"

    private val stringDefaults = HashMap<String, String?>()
    private val booleanDefaults = HashMap<String, Boolean>()
    private val integerDefaults = HashMap<String, Int>()
    private val doubleDefaults = HashMap<String, Double>()
    private val longDefaults = HashMap<String, Long>()
    private val jsonDefaults = HashMap<String, JSONObject?>()
    private val jsonArrayDefaults = HashMap<String, JSONArray?>()

    private val inMemoryMap: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())

    private val pendingOperations: Queue<StorageOperation> = LinkedList<StorageOperation>()

    private var dbPath: String? = null

    private var initCalled = false
    @Volatile
    private var initialized = false

    private var mDatabase: SQLiteDatabase? = null

    @Synchronized
    fun init() {
        if (initCalled) {
            return
        }

        val context = Quora.getContext() ?: return

        // This is set after the context check, so a call that returns early lets a later init()
        // try again.
        initCalled = true

        dbPath = context.getDatabasePath("Preferences.db").path

        // Loading runs off the calling thread, and getters and setters wait on the initialized
        // flag it sets.
        Thread(object : QRunnable(TAG) {
            public override fun tryRun() {
                loadDbToInMemory()
                initialized = true
            }
        }).start()
    }

    fun blockUntilInitialized() {
        // Polls every 10 ms. An interrupt is logged and waiting continues, so this returns only
        // once the load thread has finished.
        while (!initialized) {
            try {
                Thread.sleep(10)
            } catch (e: InterruptedException) {
                QLog.e(TAG, e)
            }

        }
    }

    private fun checkDatabaseFolder() {
        val dbPath = this.dbPath ?: return
        val database = File(dbPath)
        if (!database.exists()) {
            database.parentFile?.mkdirs()
        }

    }

    @Synchronized
    fun getWritableDatabase(): SQLiteDatabase? {
        // Reuses the cached handle only while it is open and writable. loadDbToInMemory and
        // processQueue close it, so the next call reopens the file.
        if (mDatabase != null && mDatabase!!.isOpen && !mDatabase!!.isReadOnly) {
            return mDatabase
        }

        var db: SQLiteDatabase? = mDatabase
        checkDatabaseFolder()

        try {
            try {
                val path = dbPath
                if (path != null) {
                    db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
                }
            } catch (e: SQLiteException) {
                QLog.e(TAG, e)
            }

            if (db != null) {
                val version = db.version
                if (version == CURRENT_DATABASE_VERSION) {
                    // good to go
                } else {
                    db.beginTransaction()
                    try {
                        // Any older schema is dropped and recreated
                        if (version != 0) {
                            db.execSQL("DROP TABLE IF EXISTS key_value_table")
                        }
                        db.execSQL("CREATE TABLE key_value_table (key_name TEXT PRIMARY KEY, key_value TEXT, value_type TEXT)")

                        db.version = CURRENT_DATABASE_VERSION
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                }

                mDatabase = db
            }
        } finally {
            // A handle that did not become mDatabase, for example because schema setup threw, is
            // closed here rather than leaked.
            if (db != null && db != mDatabase) {
                db.close()
            }
        }
        return db
    }

    @Synchronized
    internal fun loadDbToInMemory() {
        val projection = arrayOf(COLUMN_KEY_NAME, COLUMN_KEY_VALUE, COLUMN_VALUE_TYPE)

        val db = getWritableDatabase() ?: return
        val table = "key_value_table"

        val c = db.query(table,  // The table to query
                projection,  // The columns to return
                null,  // The columns for the WHERE clause
                null,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null // The sort order
        )

        while (c.moveToNext()) {
            val keyName = c.getString(c.getColumnIndexOrThrow(COLUMN_KEY_NAME))
            val keyValue = c.getString(c.getColumnIndexOrThrow(COLUMN_KEY_VALUE))
            val valueType = c.getString(c.getColumnIndexOrThrow(COLUMN_VALUE_TYPE))

            try {

                // Rows with a null or unrecognised type are logged and skipped, and their keys
                // stay absent from the map.
                if (valueType != null) {
                    when (valueType) {
                        "INTEGER" -> inMemoryMap[keyName!!] = Integer.valueOf(keyValue!!)
                        "TEXT" -> inMemoryMap[keyName!!] = keyValue
                        "BOOLEAN" -> inMemoryMap[keyName!!] = java.lang.Boolean.valueOf(keyValue)
                        "DOUBLE" -> inMemoryMap[keyName!!] = java.lang.Double.valueOf(keyValue!!)
                        "LONG" -> inMemoryMap[keyName!!] = java.lang.Long.valueOf(keyValue!!)
                        "JSONOBJECT" -> inMemoryMap[keyName!!] = JSONObject(keyValue)
                        "JSONARRAY" -> inMemoryMap[keyName!!] = JSONArray(keyValue)
                        else -> QLog.e(TAG, Throwable("Unknown value type $valueType with value $keyValue read from database"))
                    }
                } else {
                    QLog.e(TAG, Throwable("Unknown value type $valueType with value $keyValue read from database"))
                }
            } catch (e: JSONException) {
                QLog.e(TAG, e)
            }

        }

        c.close()
        // Closing here makes the next getWritableDatabase call open a fresh handle.
        db.close()


    }

    @Synchronized
    private fun addToQueue(operation: StorageOperation) {
        pendingOperations.offer(operation)
    }

    @Synchronized
    fun processQueue() {
        val db = getWritableDatabase() ?: return
        // Operations run in FIFO order, so the last set or remove queued for a key decides what is
        // stored.
        while (!pendingOperations.isEmpty()) {
            val operation = pendingOperations.poll() ?: continue

            if (operation.operation == PUT) {
                val values = ContentValues()
                values.put(COLUMN_KEY_NAME, operation.key)
                values.put(COLUMN_KEY_VALUE, operation.value)
                values.put(COLUMN_VALUE_TYPE, operation.valueType)

                // key_name is the primary key, so REPLACE overwrites an existing row for the same
                // key.
                db.insertWithOnConflict("key_value_table", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            } else if (operation.operation == REMOVE) {
                val selection = COLUMN_KEY_NAME + " = ?"
                val selectionArgs = arrayOf(operation.key)
                db.delete("key_value_table", selection, selectionArgs)
            }
        }
        db.close()
    }

    /**
     * Persists queued writes on a new thread. Writes not flushed before the process ends are lost.
     */
    fun flush() {
        Thread(object : QRunnable(TAG) {
            public override fun tryRun() {
                processQueue()
            }
        }).start()
    }

    @JvmStatic
    fun getString(key: String): String? {
        blockUntilInitialized()
        val obj = inMemoryMap[key]
        // A stored null counts as unset and falls through to the registered default. A value of
        // another type yields null, not the default. Example: after setInteger("k", 1),
        // getString("k") returns null.
        return if (obj == null) {
            stringDefaults[key]
        } else if (obj is String) {
            obj
        } else {
            null
        }
    }

    @JvmStatic
    fun getInteger(key: String): Int? {
        blockUntilInitialized()
        val obj = inMemoryMap[key]
        return if (obj == null) {
            integerDefaults[key]
        } else if (obj is Int) {
            obj
        } else {
            null
        }
    }

    fun getDouble(key: String): Double? {
        blockUntilInitialized()
        val obj = inMemoryMap[key]
        return if (obj == null) {
            doubleDefaults[key]
        } else if (obj is Double) {
            obj
        } else {
            null
        }
    }

    fun getLong(key: String): Long? {
        blockUntilInitialized()
        val obj = inMemoryMap[key]
        return if (obj == null) {
            longDefaults[key]
        } else if (obj is Long) {
            obj
        } else {
            null
        }
    }

    @JvmStatic
    fun getBoolean(key: String): Boolean? {
        blockUntilInitialized()
        val obj = inMemoryMap[key]
        return if (obj == null) {
            booleanDefaults[key]
        } else if (obj is Boolean) {
            obj
        } else {
            null
        }
    }

    @JvmStatic
    fun getJSONObject(key: String): JSONObject? {
        blockUntilInitialized()
        val obj = inMemoryMap[key]
        return if (obj == null) {
            jsonDefaults[key]
        } else if (obj is JSONObject) {
            obj
        } else {
            null
        }
    }

    @JvmStatic
    fun getJSONArray(key: String): JSONArray? {
        blockUntilInitialized()
        val obj = inMemoryMap[key]
        return if (obj == null) {
            jsonArrayDefaults[key]
        } else if (obj is JSONArray) {
            obj
        } else {
            null
        }
    }

    @JvmStatic
    fun setString(key: String, value: String?) {
        // Waiting for the load keeps loadDbToInMemory from overwriting this newer value in
        // inMemoryMap.
        blockUntilInitialized()
        // A null value is kept as null, so getString then returns the registered default. It is
        // saved as a TEXT row and reloads as null.
        inMemoryMap[key] = value
        addToQueue(StorageOperation(PUT, key, value, "TEXT"))
    }

    @JvmStatic
    fun setInteger(key: String, value: Int) {
        blockUntilInitialized()
        inMemoryMap[key] = Integer.valueOf(value)
        // Stored as decimal text, for example 42 becomes "42", and parsed back by the "INTEGER"
        // branch of loadDbToInMemory.
        addToQueue(StorageOperation(PUT, key, value.toString(), "INTEGER"))
    }

    fun setDouble(key: String, value: Double) {
        blockUntilInitialized()
        inMemoryMap[key] = java.lang.Double.valueOf(value)
        addToQueue(StorageOperation(PUT, key, value.toString(), "DOUBLE"))
    }

    fun setLong(key: String, value: Long) {
        blockUntilInitialized()
        inMemoryMap[key] = java.lang.Long.valueOf(value)
        addToQueue(StorageOperation(PUT, key, value.toString(), "LONG"))
    }

    /**
     * Unparseable JSON is logged and dropped, and the previous value for the key stays in place.
     */
    @JvmStatic
    fun setJSONObject(key: String, value: String) {
        blockUntilInitialized()
        try {
            setJSONObject(key, JSONObject(value))
        } catch (e: JSONException) {
            QLog.e(TAG, e)
        }

    }

    @JvmStatic
    fun setJSONObject(key: String, value: JSONObject) {
        blockUntilInitialized()
        inMemoryMap[key] = value
        addToQueue(StorageOperation(PUT, key, value.toString(), "JSONOBJECT"))
    }

    @JvmStatic
    fun setJSONArray(key: String, value: String) {
        blockUntilInitialized()
        try {
            setJSONArray(key, JSONArray(value))
        } catch (e: JSONException) {
            QLog.e(TAG, e)
        }

    }

    @JvmStatic
    fun setJSONArray(key: String, value: JSONArray) {
        blockUntilInitialized()
        inMemoryMap[key] = value
        addToQueue(StorageOperation(PUT, key, value.toString(), "JSONARRAY"))
    }

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) {
        blockUntilInitialized()
        inMemoryMap[key] = java.lang.Boolean.valueOf(value)
        addToQueue(StorageOperation(PUT, key, value.toString(), "BOOLEAN"))
    }

    @JvmStatic
    fun remove(key: String) {
        blockUntilInitialized()
        inMemoryMap.remove(key)
        // REMOVE carries no value or type; processQueue uses only the key.
        addToQueue(StorageOperation(REMOVE, key, null, null))
    }

    /**
     * Registers a default to be returned by getBoolean if the underlying value hasn't been set.
     *
     * @param key   the key you want to register a default for
     * @param value the value to be returned if getBoolean is called on this key
     */
    @JvmStatic
    fun registerBooleanDefault(key: String, value: Boolean) {
        // Both generations of the app register some keys, with the same value
        if (booleanDefaults.containsKey(key) && booleanDefaults[key] != value) {
            throw IllegalStateException("You're trying to register another default for the same key")
        }
        booleanDefaults[key] = java.lang.Boolean.valueOf(value)
    }

    /**
     * Registers a default to be returned by getString if the underlying value hasn't been set.
     *
     * @param key   the key you want to register a default for
     * @param value the value to be returned if getString is called on this key
     */
    @JvmStatic
    fun registerStringDefault(key: String, value: String) {
        // Both generations of the app register some keys, with the same value
        if (stringDefaults.containsKey(key) && stringDefaults[key] != value) {
            throw IllegalStateException("You're trying to register another default for the same key")
        }
        stringDefaults[key] = value
    }

    /**
     * Registers a default to be returned by getInteger if the underlying value hasn't been set.
     *
     * @param key   the key you want to register a default for
     * @param value the value to be returned if getInteger is called on this key
     */
    @JvmStatic
    fun registerIntegerDefault(key: String, value: Int) {
        // Both generations of the app register some keys, with the same value
        if (integerDefaults.containsKey(key) && integerDefaults[key] != value) {
            throw IllegalStateException("You're trying to register another default for the same key")
        }
        integerDefaults[key] = value
    }

    /**
     * Registers a default to be returned by getDouble if the underlying value hasn't been set.
     *
     * @param key   the key you want to register a default for
     * @param value the value to be returned if getDouble is called on this key
     */
    fun registerDoubleDefault(key: String, value: Double) {
        // Both generations of the app register some keys, with the same value
        if (doubleDefaults.containsKey(key) && doubleDefaults[key] != value) {
            throw IllegalStateException("You're trying to register another default for the same key")
        }
        doubleDefaults[key] = value
    }

    /**
     * Registers a default to be returned by getJSONObject if the underlying value hasn't been set.
     *
     * @param key   the key you want to register a default for
     * @param value the value to be returned if getJSONObject is called on this key
     */
    @JvmStatic
    fun registerJSONObjectDefault(key: String, value: JSONObject) {
        if (jsonDefaults.containsKey(key)) {
            throw IllegalStateException("You're trying to register the same default twice")
        }
        jsonDefaults[key] = value
    }

    /**
     * Registers a default to be returned by getJSONArray if the underlying value hasn't been set.
     *
     * @param key   the key you want to register a default for
     * @param value the value to be returned if getJSONArray is called on this key
     */
    fun registerJSONArrayDefault(key: String, value: JSONArray) {
        if (jsonArrayDefaults.containsKey(key)) {
            throw IllegalStateException("You're trying to register the same default twice")
        }
        jsonArrayDefaults[key] = value
    }

    /**
     * value is the text written to key_value column, and valueType is one of the type names
     * loadDbToInMemory recognises. Both are null for REMOVE.
     */
    private class StorageOperation(internal var operation: Int, internal var key: String, internal var value: String?, internal var valueType: String?)
}
