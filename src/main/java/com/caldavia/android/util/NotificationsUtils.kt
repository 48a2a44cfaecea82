/*
 * Keeps an in-memory record of received notifications, grouped by push id, and mirrors it to a
 * private JSON file together with per-category template strings. updateNotificationState appends
 * incoming pushes to the record. markPushNotifications reports opened or cleared pushes to the
 * server and then drops them from the record, and clearStatusBarNotifications cancels system
 * notifications and prunes the same record. Each path that changes the record first calls
 * readNotifications, which loads the file only while the in-memory map is empty, and then writes
 * the result back through saveNotifsToDisk. The object also registers notification channels and
 * syncs the device token.
 */
package com.caldavia.android.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.networking.QNetworkCalls
import org.json.JSONArray
import org.json.JSONObject

object NotificationsUtils {
    val TAG = QUtil.makeTagName(NotificationsUtils::class.java)

    /**
     * One file name in the app's private files directory, used for both reading and writing.
     */
    private val notificationSaveFileName = "notifications"
    /**
     * Single shared state that also serves as the lock; Kotlin synchronized is reentrant, so
     * methods already holding it can call saveNotifsToDisk, which locks again.
     */
    private val notifications = NotificationState()

    /**
     * Sentinel for clearSpecificNotifWithId meaning every stored push id rather than a single one.
     */
    const val CLEAR_ALL_NOTIFS = -1

    /**
     * Eight parallel lists in which index i of each list describes the same notification, so add
     * and remove must touch all of them together to keep them aligned.
     */
    class NotifList {
        var alertList = ArrayList<String?>()
        var typeList = ArrayList<String?>()
        var pnidList = ArrayList<String?>()
        var snidList = ArrayList<String?>()
        var titleList = ArrayList<String?>()
        var countList = ArrayList<Int>()
        var argList = ArrayList<String?>()
        var tiidList = ArrayList<String?>()

        override fun toString(): String {
            return "NotifList [alerts=$alertList, pnids=$pnidList]"
        }

        /**
         * Sums the summary counts of all entries, so counts [2, 3] give 5 and an empty list gives
         * 0.
         */
        fun getTotalCount(): Int {
            var amt = 0
            for (i in countList) {
                amt += i
            }
            return amt
        }

        /**
         * Joins the distinct non-null, non-empty args with ", ". For example, ["a", null, "b",
         * "a"] gives "a, b" or "b, a", because the order follows HashSet iteration and not arrival
         * order.
         */
        fun getFormattedArg(): String {
            val builder = StringBuilder()

            val set = hashSetOf<String>()
            for (arg in argList) {
                if (!arg.isNullOrEmpty()) {
                    set.add(arg)
                }
            }

            if (set.isNotEmpty()) {
                // Each toTypedArray call snapshots the same unchanged set, so indices line up
                // across calls.
                builder.append(set.toTypedArray()[0])
                for (i in 1 until set.size) {
                    builder.append(", ").append(set.toTypedArray()[i])
                }
            }

            return builder.toString()
        }

        fun add(
            alert: String?,
            type: String?,
            pnid: String?,
            snid: String?,
            title: String?,
            summaryCnt: Int,
            summaryArg: String?,
            tiid: String?
        ) {
            alertList.add(alert)
            typeList.add(type)
            pnidList.add(pnid)
            snidList.add(snid)
            titleList.add(title)
            countList.add(summaryCnt)
            argList.add(summaryArg)
            tiidList.add(tiid)
        }

        /**
         * Removing an index shifts later entries down in every list, so a caller removing several
         * indices must account for that, as removePnidsFromNotifs does.
         */
        fun remove(idx: Int) {
            safeRemove(alertList, idx)
            safeRemove(typeList, idx)
            safeRemove(pnidList, idx)
            safeRemove(snidList, idx)
            safeRemove(titleList, idx)
            safeRemove(countList, idx)
            safeRemove(argList, idx)
            safeRemove(tiidList, idx)
        }

        /**
         * Skips a list too short for idx instead of throwing, which keeps removal working when
         * lists loaded from disk differ in length because an array was absent from the file.
         */
        private fun<T> safeRemove(list: ArrayList<T>, idx: Int) {
            if (idx >= list.size) {
                return
            }
            list.removeAt(idx)
        }
    }

    /**
     * The constant name is sent as the "state" field of mark requests; RECEIVED is the only state
     * that leaves stored entries in place.
     */
    enum class NotifState {
        RECEIVED, AGGREGATED_OPENED, OPENED, CLEARED, AGGREGATED_CLEARED
    }

    class NotificationState {
        /**
         * Keyed by push id; the key is written to JSON as a string and parsed back with toInt.
         */
        var notificationMap = hashMapOf<Int, NotifList>()
        var templates = hashMapOf<String, String?>()

        /**
         * For an unknown id this returns a fresh list that is not put into the map, so the caller
         * must store it.
         */
        fun getNotifList(pushId: Int): NotifList {
            return notificationMap[pushId] ?: NotifList()
        }

        /**
         * A null category, a missing category and a stored null template all give "".
         */
        fun getTemplate(category: String?): String {
            if (category == null) {
                return ""
            }
            return templates[category] ?: ""
        }

        fun setTemplate(category: String, template: String?) {
            templates[category] = template
        }
    }

    private fun saveNotifsToDisk() {
        synchronized(notifications) { saveNotifsToDiskInner() }
    }

    /**
     * Serializes everything as {"notifications": {pushId: {alert, type, pnid, snid, title,
     * summary-arg-count, summary-arg, tiid arrays}}, "templates": {category: template}};
     * MODE_PRIVATE without append replaces the file's previous contents.
     */
    private fun saveNotifsToDiskInner() {
        val notifsJson = QJSONObject()

        for (key in notifications.notificationMap.keys) {
            val notifState = notifications.notificationMap[key]
            val notifJson = QJSONObject()
            val alertList = JSONArray(notifState!!.alertList)
            val typeList = JSONArray(notifState.typeList)
            val pnidList = JSONArray(notifState.pnidList)
            val snidList = JSONArray(notifState.snidList)
            val titleList = JSONArray(notifState.titleList)
            val countList = JSONArray(notifState.countList)
            val argList = JSONArray(notifState.argList)
            val tiidList = JSONArray(notifState.tiidList)
            notifJson.put("alert", alertList)
            notifJson.put("type", typeList)
            notifJson.put("pnid", pnidList)
            notifJson.put("snid", snidList)
            notifJson.put("title", titleList)
            notifJson.put("summary-arg-count", countList)
            notifJson.put("summary-arg", argList)
            notifJson.put("tiid", tiidList)
            notifsJson.put(key.toString(), notifJson)
        }

        val rootJson = QJSONObject()
        rootJson.put("notifications", notifsJson)

        val templateJson = QJSONObject()
        for (key in notifications.templates.keys) {
            // getTemplate turns a null template into "", so a null template is persisted and later
            // read back as "".
            templateJson.put(key, notifications.getTemplate(key))
        }
        rootJson.put("templates", templateJson)

        try {
            // Without a context nothing is written; write errors are only logged, and the
            // in-memory state is left unchanged.
            val outputStream = Quora.context?.openFileOutput(notificationSaveFileName, Context.MODE_PRIVATE)
            outputStream?.use { it.write(rootJson.toString().toByteArray()) }
        } catch (e: Exception) {
            QLog.e(TAG, "Error writing notifs to disk", e)
        }

    }

    private fun readNotifsFromDisk() {
        synchronized(notifications) { readNotifsFromDiskInner() }
    }

    /**
     * Merges into the existing map, replacing entries whose push id matches and keeping the rest;
     * returns with no change when the file or the context is absent.
     */
    private fun readNotifsFromDiskInner() {
        try {
            val file = Quora.context?.getFileStreamPath(notificationSaveFileName)
            if (file == null || !file.exists()) {
                return
            }

            val inStream = Quora.context?.openFileInput(notificationSaveFileName)
            // use closes the stream even if parsing throws, and the catch below then logs the
            // error and skips the rest.
            val json = inStream.use { JSONObject(QUtil.convertStreamToString(it)) }
            val notifJson = json.getJSONObject("notifications")
            // Both sections are fetched before anything is applied, so a file missing either one
            // loads nothing.
            val templateObj = json.getJSONObject("templates")

            for (templateKey in templateObj.keys()) {
                notifications.setTemplate(templateKey, templateObj.getString(templateKey))
            }

            for (key in notifJson.keys()) {
                val notifState = NotifList()

                val object2 = notifJson.getJSONObject(key)
                val alerts = object2.optJSONArray("alert")
                val types = object2.optJSONArray("type")
                val pnids = object2.optJSONArray("pnid")
                val snids = object2.optJSONArray("snid")
                val titles = object2.optJSONArray("title")
                val summaryCount = object2.optJSONArray("summary-arg-count")
                val summaryArg = object2.optJSONArray("summary-arg")
                // optJSONArray gives null for an absent key, which leaves that list empty for this
                // push id.
                val tiids = object2.optJSONArray("tiid")

                copyFromJSONArray(notifState.alertList, alerts)
                copyFromJSONArray(notifState.typeList, types)
                copyFromJSONArray(notifState.pnidList, pnids)
                copyFromJSONArray(notifState.snidList, snids)
                copyFromJSONArray(notifState.titleList, titles)
                if (summaryCount != null) {
                    for (i in 0 until summaryCount.length()) {
                        notifState.countList.add(summaryCount.getInt(i))
                    }
                }
                copyFromJSONArray(notifState.argList, summaryArg)
                copyFromJSONArray(notifState.tiidList, tiids)

                // If a later key throws, the entries already added stay in the map.
                notifications.notificationMap[key.toInt()] = notifState
            }
        } catch (e: Exception) {
            QLog.e(TAG, "Error reading notifs from disk", e)
        }

    }

    /**
     * Appends each element as a string and maps a JSON null back to a Kotlin null, so a field
     * stored as null comes back as null and not as text.
     */
    private fun copyFromJSONArray(stringArray: ArrayList<String?>, jsonArray: JSONArray?) {
        if (jsonArray == null) {
            return
        }

        for (i in 0 until jsonArray.length()) {
            if (jsonArray.get(i) == JSONObject.NULL) {
                stringArray.add(null)
            } else {
                stringArray.add(jsonArray.getString(i))
            }
        }
    }

    /**
     * Loads first so that saving while the map is still empty does not overwrite stored
     * notifications with an empty section.
     */
    fun updateNotificationTemplate(category: String, template: String?) {
        readNotifications()

        notifications.setTemplate(category, template)

        saveNotifsToDisk()
    }

    /**
     * The read, the append and the save all run under one lock, so concurrent pushes cannot drop
     * each other's entries.
     */
    fun updateNotificationState(
        pushId: Int,
        alert: String?,
        type: String?,
        pnid: String?,
        title: String?,
        summaryCnt: Int,
        summaryArg: String?,
        snid: String?,
        tiid: String?
    ) {
        synchronized(notifications) {
            readNotifications()

            val notifState = notifications.getNotifList(pushId)

            notifState.add(alert, type, pnid, snid, title, summaryCnt, summaryArg, tiid)

            // Needed because getNotifList returns an unattached list for a new pushId.
            notifications.notificationMap[pushId] = notifState

            saveNotifsToDisk()
        }
    }

    /**
     * Counts active system notifications whose group is pushId as a string, excluding the one
     * whose id equals pushId. For example, group "42" with ids 42, 100 and 101 gives 2. Returns 0
     * when there is no context or manager.
     */
    fun getActiveNonSummaryNotifs(pushId: Int): Int {
        var count = 0
        val statusBarNotifs =
            (Quora.context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.activeNotifications ?: return count

        for (notif in statusBarNotifs) {
            if (("" + pushId) == notif.notification.group && pushId != notif.id) {
                count++
            }
        }

        return count
    }

    /**
     * The file is rewritten with an empty notifications section while templates are kept; the next
     * readNotifications reloads from disk because the map is empty.
     */
    fun resetNotification() {
        notifications.notificationMap.clear()

        saveNotifsToDisk()
    }

    @JvmStatic
    fun clearStatusBarNotifications(
        context: Context,
        includePromo: Boolean,
        clearSpecificNotifWithId: Int
    ) {
        // Cancel the matching notifications and drop them from the stored state
        synchronized(notifications) {
            readNotifications()

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Without includePromo, only stored push ids are cancelled. With it, every
            // notification of the app is cancelled, but the stored map is only resaved and not
            // pruned.
            if (!includePromo) {
                val cleared = hashSetOf<Int>()
                for (key in notifications.notificationMap.keys) {
                    // With a specific id, the loop skips other keys, cancels the match and stops;
                    // an id that is not in the map is not cancelled here.
                    if (clearSpecificNotifWithId != CLEAR_ALL_NOTIFS && clearSpecificNotifWithId != key) {
                        continue
                    }

                    notificationManager.cancel(key)
                    cleared.add(key)

                    if (clearSpecificNotifWithId != CLEAR_ALL_NOTIFS) {
                        break
                    }
                }
                // Removal runs in a second loop because changing the map while iterating its key
                // set would throw ConcurrentModificationException.
                for (key in cleared) {
                    notifications.notificationMap.remove(key)
                }
            } else {
                notificationManager.cancelAll()
            }

            saveNotifsToDisk()
        }
    }

    /**
     * The disk is read only while the map is empty, so once any entry is in memory the file is not
     * read again.
     */
    fun readNotifications(): NotificationState {
        if (notifications.notificationMap.size == 0) {
            readNotifsFromDisk()
        }
        return notifications
    }

    /**
     * Marks the push notifications carried by the intent as opened and cancels
     * the matching status bar notifications.
     */
    fun markNotifications(intent: Intent, context: Context?) {
        if (intent.hasExtra("pnid")) {
            val pnid = intent.getStringExtra("pnid")
            markPushNotification(pnid, NotifState.OPENED)
        }
        if (intent.hasExtra("pnids")) {
            val pnids = intent.getStringArrayListExtra("pnids")
            val snids = intent.getStringArrayListExtra("snids")
            markPushNotifications(pnids, NotifState.AGGREGATED_OPENED, snids)
        }
        // System notifications are cancelled only when a context is supplied.
        if (intent.hasExtra("system_notif_id") && context != null) {
            val notificationManager = NotificationManagerCompat.from(context)

            if (intent.hasExtra("push_id_intent")) {
                val pushId = intent.getIntExtra("push_id_intent", 0)
                val currentNotifListCount = getActiveNonSummaryNotifs(pushId)
                // When this is the only remaining child in the group, the notification whose id is
                // pushId is cancelled as well, before the child itself.
                if (currentNotifListCount == 1) {
                    notificationManager.cancel(pushId)
                }
            }

            val notifId = intent.getIntExtra("system_notif_id", 0)
            notificationManager.cancel(notifId)
        }
    }

    /**
     * Wraps the single pnid in a list and sends no snids.
     */
    fun markPushNotification(pnid: String?, state: NotifState) {
        val pnids = ArrayList<String?>()
        pnids.add(pnid)
        markPushNotifications(pnids, state, null)
    }

    fun markPushNotifications(
        pnids: ArrayList<String?>?,
        state: NotifState,
        snids: ArrayList<String?>?
    ) {
        // A null or empty list sends no request and changes nothing locally.
        if (pnids == null || pnids.isEmpty()) {
            return
        }

        val jsonPnids = JSONArray(pnids)
        val req = QJSONObject()
        req.put("action", "mark_push_notifications")
        req.put("pnids", jsonPnids)
        req.put("state", "" + state)
        if (snids != null) {
            val jsonSnids = JSONArray()
            for (i in snids.indices) {
                val snid = snids[i]
                // Drops null snids and the literal string that JSONObject.NULL.toString() returns;
                // the snids key is omitted when none remain.
                if (snid != null && snid != JSONObject.NULL.toString()) {
                    jsonSnids.put(snid)
                }
            }

            if (jsonSnids.length() > 0) {
                req.put("snids", jsonSnids)
            }
        }

        // The local pruning below runs once callApi returns and does not depend on which callback
        // fires.
        QNetworkCalls.callApi(req, object : QNetworkCalls.QApiCallback {
            override fun onFinish(json: JSONObject) {
                QLog.i(TAG, "marked push notifs as $state")
            }

            override fun onFailure() {
                QLog.i(TAG, "Failed to mark push notifs as $state")
            }

        })

        // Drop the handled pnids from the stored notifications
        if (state != NotifState.RECEIVED) {
            removePnidsFromNotifs(pnids)
        }
    }

    private fun removePnidsFromNotifs(pnids: ArrayList<String?>) {
        synchronized(notifications) {
            readNotifications()

            // Each recorded index is reduced by the number of earlier matches, because each
            // removal shifts later entries down by one. For example, matches at 1 and 3 are
            // recorded as 1 and 2, since removing index 1 moves old index 3 to 2. Lists that
            // become empty stay in the map.
            for (notifList in notifications.notificationMap.values) {
                val removeIndices = ArrayList<Int>()
                for (i in notifList.pnidList.indices) {
                    if (pnids.contains(notifList.pnidList[i])) {
                        removeIndices.add(i - removeIndices.size)
                    }
                }
                for (idx in removeIndices) {
                    notifList.remove(idx)
                }
            }

            saveNotifsToDisk()
        }
    }

    /**
     * Sends the token and data status to the server, and only logs the outcome.
     */
    fun sendRegistrationIdToBackend(regid: String?, backgroundDataStatus: String?) {
        val req = QJSONObject()
        req.put("action", "sync_device_token")
        req.put("device_token", regid)
        req.put("background_data_status", backgroundDataStatus)

        QNetworkCalls.callApi(req, object : QNetworkCalls.QApiCallback {
            override fun onFinish(json: JSONObject) {
                QLog.i(TAG, "Successfully synced device token")
            }

            override fun onFailure() {
                QLog.i(TAG, "Failed to sync device token")
            }

        })

        // Sets the Crashlytics user id to the token whenever the token is non-null, whatever the
        // outcome of the server call.
        regid?.let { FirebaseCrashlytics.getInstance().setUserId(it) }
    }

    fun createNotificationChannels(context: Context) {
        // Notification channels exist only from Android 8.0 (API 26), so earlier versions return
        // without doing anything.
        if (!SDKVersionUtil.hasOreo()) {
            return
        }

        // Creates one channel per enum constant at default importance, logging instead of failing
        // when the manager is unavailable.
        for (channel in NotifChannel.values()) {
            val name = context.getString(channel.nameResId)
            val notificationChannel = NotificationChannel(
                channel.channelId,
                name,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val systemNotificationManager =
                context.getSystemService(NotificationManager::class.java)
            if (systemNotificationManager != null) {
                systemNotificationManager.createNotificationChannel(notificationChannel)
            } else {
                QLog.e(TAG, "Failed to access notification manager")
            }
        }
    }

    /**
     * channelId is the id registered with the system, and nameResId is the string resource for the
     * name the user sees.
     */
    enum class NotifChannel(val channelId: String, val nameResId: Int) {
        DEFAULT("channel_default", R.string.notif_channel_default),
        DIGEST("channel_digest", R.string.notif_channel_digest)
    }

    /**
     * Does nothing when there is no context or the service is not a NotificationManager.
     */
    fun cancelNotification(id: Int) {
        (Quora.context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.cancel(id)
    }
}
