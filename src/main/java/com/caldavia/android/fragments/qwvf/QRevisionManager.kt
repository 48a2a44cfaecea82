/*
 * Stores the last loaded revision string with the time it was saved, as one JSON object under the
 * "revisionLastLoaded" key-value entry. initializeMessageHandler must be called before
 * SET_REVISION broadcasts reach setRevision. A later write replaces the stored value only if its
 * timestamp is not older.
 */
package com.caldavia.android.fragments.qwvf

import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.model.QKeyValueStore
import org.json.JSONException
import org.json.JSONObject

object QRevisionManager {
    private const val revisionKey = "revision"
    private const val timestampKey = "timestamp"

    fun initializeMessageHandler() {
        QMessageBroadcaster.register(MessageDict.SET_REVISION) { data, _ ->
            val revision = data.optString("revision")
            // optString returns an empty string for a missing key, so both missing and empty
            // revisions are ignored.
            if (!revision.isNullOrEmpty()) {
                setRevision(revision)
            }
        }
    }

    fun getRevision(): String? {
        val rev = QKeyValueStore.getJSONObject("revisionLastLoaded")
        // Returns null when nothing is stored yet or the stored object has no revision field.
        return if (rev?.has(revisionKey) == true) rev.getString(revisionKey) else null
    }

    @Throws(JSONException::class)
    fun setRevision(newValue: String) {
        val newTimestamp = System.currentTimeMillis()

        val newRevision = JSONObject().apply {
            put(revisionKey, newValue)
            put(timestampKey, newTimestamp)
        }

        val oldRevision = QKeyValueStore.getJSONObject("revisionLastLoaded")
        if (oldRevision?.has(timestampKey) == true) {
            val lastTimestamp = oldRevision.optLong("timestamp")
            // A timestamp equal to the stored one still wins. If the clock has moved back, say
            // stored 1000 and now 900, the new revision is dropped.
            if (newTimestamp >= lastTimestamp) {
                QKeyValueStore.setJSONObject("revisionLastLoaded", newRevision)
            }
        } else {
            // Nothing stored, or a stored object without a timestamp, is simply overwritten.
            QKeyValueStore.setJSONObject("revisionLastLoaded", newRevision)
        }
    }
}
