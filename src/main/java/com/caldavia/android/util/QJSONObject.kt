/*
 * Extends JSONObject so that optString undoes escaped forward slashes, nested objects can be read
 * as QJSONObject, and the put overloads log JSON errors instead of throwing. A nested QJSONObject
 * is made by turning the child into text and parsing it again. It is therefore a new object, and
 * writing to it does not change the parent.
 */
package com.caldavia.android.util

import org.json.JSONException
import org.json.JSONObject

/**
 * QJSONObject
 *
 * Custom wrapper for the Android JSONObject, to make it easier
 * to work with them.
 *
 */
class QJSONObject : JSONObject {

    constructor() : super()
    @Throws(JSONException::class)
    constructor(body: String?) : super(body)
    constructor(map: Map<*, *>?) : super(map)

    /**
     * For example, a stored value a\/b is returned as a/b.
     */
    override fun optString(name: String): String {
        return unescapeForwardSlash(super.optString(name))
    }

    @Throws(JSONException::class)
    fun toMapOfJSON(): Map<String, JSONObject> {
        val map = HashMap<String, JSONObject>()

        // Keeps only values that are JSONObject and skips arrays, strings and numbers. The map
        // holds the original child objects, not copies.
        for (key in keys()) {
            val value = get(key)
            val jsonObject = if (value is JSONObject) value else null
            if (jsonObject == null) { continue }
            map[key] = jsonObject
        }

        return map
    }

    /**
     * Returns null when the key is missing or does not hold an object, and also when parsing the
     * copy fails.
     */
    fun optQJSONObject(name: String?): QJSONObject? {
        super.optJSONObject(name)?.let {
            try {
                return QJSONObject(it.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return null
    }

    @Throws(JSONException::class)
    fun getQJSONObject(name: String?): QJSONObject {
        return QJSONObject(super.getJSONObject(name).toString())
    }

    private fun unescapeForwardSlash(input: String): String {
        // Replaces each backslash followed by a slash with a plain slash.
        return "\\\\/".toRegex().replace(input, "/")
    }

    /**
     * Each put override returns this even when the put failed, so chained puts keep running after
     * a logged error.
     */
    override fun put(name: String, value: Boolean): JSONObject {
        try {
            super.put(name, value)
        } catch (e: JSONException) {
            QLog.e(this, "JSON exception while putting $name")
        }

        return this
    }

    override fun put(name: String, value: Int): JSONObject {
        try {
            super.put(name, value)
        } catch (e: JSONException) {
            QLog.e(this, "JSON exception while putting $name")
        }

        return this
    }

    override fun put(name: String, value: Long): JSONObject {
        try {
            super.put(name, value)
        } catch (e: JSONException) {
            QLog.e(this, "JSON exception while putting $name")
        }

        return this
    }

    override fun put(name: String, value: Any?): JSONObject {
        try {
            super.put(name, value)
        } catch (e: JSONException) {
            QLog.e(this, "JSON exception while putting $name")
        }

        return this
    }
}
