/*
 * Turns one push payload (a string map), together with locally stored notification history for the
 * same push id, into a NotificationCompat.Builder for the tray. Every payload field and the stored
 * NotifList are read when the object is constructed. getBuilder then creates mBuilder and runs the
 * private setters in a fixed order, each adding to that one builder. A group member counts as one
 * notification; any other notification counts as one plus the stored total, and this count picks
 * the title, the style, actions and what a tap opens. notificationId is computed once and cached,
 * so the content intent and action intents carry the same id.
 */
package com.caldavia.android.model

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.TransactionTooLargeException
import android.text.TextUtils
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.android.gms.common.util.Strings
import com.caldavia.android.FCMIntentService
import com.caldavia.android.NotifActionService
import com.caldavia.android.NotificationBroadcastReceiver
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.silos.SiloUtils
import com.caldavia.android.util.NotificationsUtils
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import java.io.Serializable
import java.util.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the notification model to be displayed in the tray
 */
class QNotification (
    private val mContext: Context,
    private val mNotifBundle: Map<String, String>,
    private val mIsGroupMemberNotif: Boolean) {

    private val mUrl = mNotifBundle[URL_KEY]
    /**
     * A missing alert becomes an empty string, so the later isNotEmpty checks decide between the
     * alert text and a placeholder line.
     */
    private val mAlert = if (mNotifBundle.containsKey(ALERT_KEY)) {
        mNotifBundle.getValue(ALERT_KEY)
    } else ""
    /**
     * 0 is passed to FCMIntentService.parseInteger as the fallback for a missing or unusable push
     * id.
     */
    private val mPushId = FCMIntentService.parseInteger(mNotifBundle[PUSH_ID_KEY], 0)
    private val mCategory = mNotifBundle[CATEGORY_KEY]
    /**
     * Property initializers run in declaration order, so this line must stay below mPushId, and
     * mFormattedArg must stay below it.
     */
    private val mNotifList = getNotifList(mPushId)
    private val mFormattedArg = mNotifList.getFormattedArg()
    private val mPushType = FCMIntentService.parseInteger(mNotifBundle[PUSH_TYPE_KEY], DEFAULT_PUSH_TYPE)
    private val mLanguage = mNotifBundle[LANGUAGE_KEY]
    private val mSubdomain = mNotifBundle[SUBDOMAIN_KEY]
    private val mBadgeCount = FCMIntentService.parseInteger(mNotifBundle[BADGE_KEY], 0)
    private val mContentTitle = if (mNotifBundle.containsKey(CONTENT_TITLE_KEY)) {
        mNotifBundle.getValue(CONTENT_TITLE_KEY)
    } else ""
    /**
     * Cache for notificationId; once set, the getter returns it unchanged.
     */
    private var mSystemNotifId: Int? = null
    /**
     * Worked example: for a summary with a stored total of 2 the count is 3. A group member always
     * reports 1, whatever is stored.
     */
    private val mNotifCount
        get() = if (mIsGroupMemberNotif) 1 else 1 + mNotifList.getTotalCount()

    /**
     * Assigned only in getBuilder. Calling any setter before getBuilder throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mBuilder: NotificationCompat.Builder

    val notificationId: Int
        get() {
            val notifId: Int?
            if (mSystemNotifId != null) {
                notifId = mSystemNotifId
                return notifId as Int
            } else if (mIsGroupMemberNotif) {
                var collapse = collapseId
                // getIntegerIdentifier yields 0 for a missing or non-numeric collapse_id, so the
                // id falls back to the pnid hash or to a random value in [0, 100000000).
                if (collapse <= 0) {
                    collapse = if (QUtil.containsKey(mNotifBundle, PNID_KEY))
                        mNotifBundle[PNID_KEY]?.hashCode() ?: 0
                    else
                        (Math.random() * 100000000).toInt()
                }
                notifId = collapse
            } else {
                // Summary notifications use the push id, so every build for the same push id gets
                // the same notification id.
                notifId = mPushId
            }

            mSystemNotifId = notifId
            return notifId
        }

    private val channelId: String
        get() {
            // Precedence: an explicit channel in the payload, then the digest channel for promo
            // pushes whose URL has "et=2", then the default channel.
            return when {
                mNotifBundle.containsKey(CHANNEL_KEY) -> {
                    mNotifBundle.getValue(CHANNEL_KEY)
                }
                mPushType == PROMO_PUSH_TYPE && QUtil.urlHasParam(mUrl, "et=2") -> {
                    NotificationsUtils.NotifChannel.DIGEST.channelId
                }
                else -> {
                    NotificationsUtils.NotifChannel.DEFAULT.channelId
                }
            }
        }

    private val collapseId: Int
        get() = getIntegerIdentifier(COLLAPSE_KEY, mNotifBundle)

    @Throws(TransactionTooLargeException::class)
    fun getBuilder(): NotificationCompat.Builder {
        val alert = mAlert
        // The setters below all mutate this builder. setIntent and setActions read notificationId,
        // which fills the cache on first use.
        mBuilder = NotificationCompat.Builder(mContext, channelId)
            .setContentText(alert)
            .setSmallIcon(R.drawable.logomark)
            .setColor(QUtil.getColor(mContext.resources, R.color.quora_red))
            .setWhen(System.currentTimeMillis())
        setContentTitle()
        setTicker()
        setNumber()
        setStyle()
        setIntent()
        setActions()
        setGroup()
        setDeleteIntent()
        return mBuilder
    }

    private fun getNotifList(push_id: Int): NotificationsUtils.NotifList {
        val notifcations = NotificationsUtils.readNotifications()
        return notifcations.getNotifList(push_id)
    }

    private fun getTemplate(category: String?): String {
        val notifcations = NotificationsUtils.readNotifications()
        return notifcations.getTemplate(category)
    }

    private fun setContentTitle() {
        var title: CharSequence = mContentTitle
        val context = mContext.applicationContext

        // Only default pushes get a computed title; other push types keep content_title as sent,
        // or empty.
        if (mPushType == DEFAULT_PUSH_TYPE && context != null) {
            // The app locale is switched to the push's language so the string resources resolve in
            // that language, then switched back once the title is built.
            val systemCurrLocale = mContext.resources.configuration.locale.language
            if (systemCurrLocale != mLanguage && mLanguage != null) {
                SiloUtils.setAppLocale(context, mLanguage as String)
            }

            // Example: a count of 3 gives "3 " plus the multi_notif string, prefixed with the app
            // name and a bullet.
            when (mNotifCount) {
                1 -> title = if (mIsGroupMemberNotif) title else context.getString(R.string.single_notif)
                else -> {
                    title = mNotifCount.toString() + " " + context.getString(R.string.multi_notif)

                    val app_name = QUtil.getApplicationName(context)
                    title = "$app_name • $title"
                }
            }

            // Whenever the languages differ, including when mLanguage is null, the system locale
            // is reapplied.
            if (systemCurrLocale != mLanguage) {
                SiloUtils.setAppLocale(context, systemCurrLocale)
            }
        }

        mBuilder.setContentTitle(title)
    }

    private fun setTicker() {
        if (mNotifBundle.containsKey(TICKER_KEY)) {
            mBuilder.setTicker(mNotifBundle[TICKER_KEY])
        }
    }

    private fun setGroup() {
        if (!mIsGroupMemberNotif) {
            // Only non-member notifications are marked as summaries. Both kinds use the push id as
            // the group key, so members bundle under their summary.
            mBuilder.setGroupSummary(true)
        }
        mBuilder.setGroup(mPushId.toString())
    }

    private fun setNumber() {
        if (mNotifBundle.containsKey(PENDING_NUMBER_KEY)) {
            // A pending_number that cannot be parsed falls back to 1.
            mBuilder.setNumber(FCMIntentService.parseInteger(mNotifBundle[PENDING_NUMBER_KEY], 1))
        }
    }

    private fun useCustomView(): Boolean {
        // The custom layouts are used only when the payload has no content_title.
        return !mNotifBundle.containsKey(CONTENT_TITLE_KEY)
    }

    private fun setStyle() {
        var style: NotificationCompat.Style? = null
        val styleType = mNotifBundle[STYLE_KEY]
        val largeIcon = QUtil.getBitmapFromURL(mNotifBundle[LARGE_ICON_KEY])

        // Big picture is used only for a single notification whose large icon downloaded and whose
        // style is bigPictureStyle. The small icon falls back to the large one.
        if (mNotifCount == 1 && largeIcon != null && STYLE_BIG_PICTURE == styleType) {
            val smallIcon = QUtil.getBitmapFromURL(mNotifBundle[SMALL_ICON_KEY]) ?: largeIcon

            style = NotificationCompat.BigPictureStyle()
                .bigPicture(largeIcon)
                .setSummaryText(mAlert)
                .bigLargeIcon(smallIcon)

            mBuilder.setLargeIcon(largeIcon)
        } else if (mNotifCount != 1 && (STYLE_BIG_TEXT != styleType || mPushType == DEFAULT_PUSH_TYPE)) {
            if (STYLE_INBOX == styleType || mPushType == DEFAULT_PUSH_TYPE) {
                val inboxStyle = NotificationCompat.InboxStyle()
                val sumText = computeSummaryText()
                if (sumText.isNotEmpty()) {
                    inboxStyle.setSummaryText(sumText)
                }

                if (mAlert.isNotEmpty()) {
                    inboxStyle.addLine(mAlert)
                } else {
                    // A blank line keeps a first row for the current push even when its alert is
                    // empty.
                    inboxStyle.addLine(" ")
                }

                if (mNotifList.alertList != null) {
                    // Stored alerts are added from the last index down to the first.
                    for (i in mNotifList.alertList.indices.reversed()) {
                        inboxStyle.addLine(mNotifList.alertList[i] as CharSequence)
                    }
                }
                style = inboxStyle
            }
        } else {
            // Reached for a single notification that lacks a big picture, or for several
            // non-default notifications that ask for bigTextStyle.
            style = null
            if (largeIcon != null) {
                mBuilder.setLargeIcon(QUtil.circleCropBitmap(largeIcon))
            }

            // big_text overrides the alert for the expanded view; otherwise the alert is shown in
            // both views.
            val bigText = if (mNotifBundle.containsKey(BIG_TEXT_KEY)) {
                mNotifBundle[BIG_TEXT_KEY]
            } else mAlert

            if (useCustomView()) {
                val simpleContentView = RemoteViews(mContext.packageName, R.layout.no_title_notif)
                val expandedView = RemoteViews(mContext.packageName, R.layout.big_no_title_notif)
                simpleContentView.setTextViewText(R.id.notification_alert, mAlert)
                expandedView.setTextViewText(R.id.notification_big_text, bigText)
                // The decorated style keeps the system header around the two custom RemoteViews
                // set below.
                style = NotificationCompat.DecoratedCustomViewStyle()
                mBuilder.setCustomContentView(simpleContentView)
                mBuilder.setCustomBigContentView(expandedView)
            } else {
                style = NotificationCompat.BigTextStyle().bigText(bigText)
            }
        }

        if (style != null) {
            mBuilder.setStyle(style)
        }
    }

    private fun computeSummaryText(): String {
        // The template comes from stored data by category. "%u" becomes the count and "%@" the
        // formatted argument. Example: "%u updates from %@" with a count of 3 gives "3 updates
        // from " plus the argument.
        var summaryText = getTemplate(mCategory)
        if (summaryText.isNotEmpty()) {
            summaryText = summaryText.replace("%u", mNotifCount.toString() + "", false)
            summaryText = summaryText.replace("%@", mFormattedArg, false)
        } else {
            // With no template, the payload's summary_text is used, or an empty string, which
            // leaves the inbox summary unset.
            summaryText = mNotifBundle[SUMMARY_TEXT_KEY] as String? ?: ""
        }

        return summaryText
    }

    @Throws(TransactionTooLargeException::class)
    private fun setIntent() {
        var openMultiNotif = false
        var launchURL: Uri

        val intent = Intent(mContext, QuoraActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra(LANGUAGE_KEY, mLanguage)
        intent.putExtra(SUBDOMAIN_KEY, mSubdomain)

        val qmsgType = mNotifBundle[QMSG_TYPE_KEY]

        // Type 1 (default) opens notifications, type 2 (promo) opens the digest or notifications,
        // and any other type opens home.
        when (mPushType) {
            1 -> {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.action = "com.caldavia.android.VIEW_NOTIFICATIONS"
                openMultiNotif = mNotifCount != 1

                // For a summary, the first stored push_notif type decides the URL extra:
                // bundle_url if it is non-blank, or else the launch URL with its tiids merged.
                if (openMultiNotif) {
                    for (key in mNotifList.typeList) {
                        if (QMSG_TYPE_PUSH == key) {
                            intent.action = "com.caldavia.android.VIEW_NOTIFICATIONS"

                            if (!Strings.isEmptyOrWhitespace(mNotifBundle[BUNDLE_URL])) {
                                intent.putExtra(BUNDLE_URL, mNotifBundle[BUNDLE_URL])
                            } else {
                                launchURL = Uri.parse(mUrl)
                                val existingTiids = launchURL.getQueryParameter(TIID_QUERY_PARAM)

                                if (existingTiids != null) {
                                    val appendedBundleURI = appendBundleTiids(launchURL, existingTiids)
                                    // The url extra is set only when the launch URL already
                                    // carries a tiid parameter and merging returns a string.
                                    if (appendedBundleURI != null) {
                                        intent.putExtra(URL_KEY, appendedBundleURI)
                                    }
                                }
                            }
                            break
                        }
                    }

                    // The activity receives every stored pnid plus the current one, so it can
                    // handle the whole summary at once.
                    val pnids = ArrayList<String?>(mNotifList.pnidList)
                    if (mNotifBundle.containsKey(PNID_KEY)) {
                        pnids.add(mNotifBundle[PNID_KEY])
                    }

                    intent.putExtra(PNIDS_KEY, pnids as Serializable)
                    // snids are sent only when the stored snid list exists, and the current snid
                    // is appended when present.
                    if (mNotifList.snidList != null) {
                        val snids = ArrayList<String?>(mNotifList.snidList)
                        if (mNotifBundle.containsKey(SNID_KEY)) {
                            snids.add(mNotifBundle[SNID_KEY])
                        }

                        intent.putExtra(SNIDS_KEY, snids as Serializable)
                    }
                } else {
                    intent.putExtra(URL_KEY, mUrl)
                    if (mNotifBundle.containsKey(SNID_KEY)) {
                        intent.putExtra(SNID_KEY, mNotifBundle[SNID_KEY])
                    }
                    if (mNotifBundle.containsKey(PNID_KEY)) {
                        intent.putExtra(PNID_KEY, mNotifBundle[PNID_KEY])
                    }
                }
            }
            2 -> {
                if (QUtil.urlHasParam(mUrl, "et=2")) {
                    intent.action = "com.caldavia.android.VIEW_DIGEST"
                    intent.putExtra("feed_url", mUrl)
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.action = "com.caldavia.android.VIEW_NOTIFICATIONS"
                    intent.putExtra(URL_KEY, mUrl)
                }

                if (mNotifBundle.containsKey(PNID_KEY)) {
                    intent.putExtra(PNID_KEY, mNotifBundle[PNID_KEY])
                }
            }
            else -> intent.action = "com.caldavia.android.VIEW_HOME"
        }

        var pendingIntentFlags = 0
        // The payload can choose no-create, one-shot or cancel-current; anything else means
        // update-current. FLAG_IMMUTABLE is always added.
        when(mNotifBundle[PENDING_INTENT_FLAG_KEY]) {
            PENDING_INTENT_NO_CREATE -> pendingIntentFlags = PendingIntent.FLAG_NO_CREATE
            PENDING_INTENT_ONE_SHOT -> pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT
            PENDING_INTENT_CANCEL -> pendingIntentFlags = PendingIntent.FLAG_CANCEL_CURRENT
            else -> pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT
        }

        intent.putExtra(NOTIF_ID_KEY, notificationId)
        intent.putExtra(PUSH_ID_INTENT_KEY, mPushId)
        if (mNotifBundle.containsKey(CLEAR_CLICKED_NOTIF)) {
            intent.putExtra(CLEAR_CLICKED_NOTIF, true)
        }

        // A random request code keeps this PendingIntent from matching earlier ones, so update or
        // cancel flags do not affect intents already held by other notifications.
        val randRequestCode = Random().nextInt()

        try {
            val pendingIntent = PendingIntent.getActivity(mContext, randRequestCode, intent, pendingIntentFlags or PendingIntent.FLAG_IMMUTABLE)
            mBuilder.setContentIntent(pendingIntent)
        } catch (e: TransactionTooLargeException){
            QLog.e(TAG, "Failed to send notif because Intent was too large. ${intent.extras}")
            throw e
        }
    }

    /**
     * The existing tiids come first, then stored tiids from the last index down, skipping null,
     * empty, duplicate and "null" entries. Example: existing "a" with stored [b, a, c] gives
     * "a,c,b".
     */
    private fun appendBundleTiids(launchURL: Uri, existingTiids: String): String? {
        val allTiids = ArrayList<String>()
        allTiids.add(existingTiids)
        for (i in mNotifList.tiidList.size - 1 downTo 0) {
            val tiid = mNotifList.tiidList[i]
            if (tiid == null ||
                TextUtils.isEmpty(tiid) ||
                allTiids.contains(tiid) ||
                tiid == JSONObject.NULL.toString()) {
                continue
            }

            allTiids.add(tiid)
        }

        var allTiidsStr: String? = null
        for (tiid in allTiids) {
            if (allTiidsStr == null) {
                allTiidsStr = tiid
            } else {
                allTiidsStr += ",$tiid"
            }
        }

        if (allTiidsStr != null) {
            // The query is rebuilt without any tiid parameter and the merged value is appended
            // last. getQueryParameter keeps only the first value of a repeated name.
            val builder = launchURL.buildUpon().clearQuery()
            for (paramName in launchURL.queryParameterNames) {
                if (TIID_QUERY_PARAM != paramName) {
                    builder.appendQueryParameter(paramName, launchURL.getQueryParameter(paramName))
                }
            }

            builder.appendQueryParameter(TIID_QUERY_PARAM, allTiidsStr)
            return builder.build().toString()
        }
        return null
    }

    private fun setDeleteIntent() {
        val intent = Intent(mContext, NotificationBroadcastReceiver::class.java)
        // When the payload has no pnid, an empty string is sent in its place.
        val pnid = if (mNotifBundle.containsKey(PNID_KEY)) mNotifBundle[PNID_KEY] else ""

        // A group member clears only its own pnid, while a summary sends the stored pnids plus the
        // current one.
        if (mIsGroupMemberNotif) {
            intent.putExtra(PNID_CLEAR_KEY, pnid)
        } else {
            val pnids = ArrayList<String?>(mNotifList.pnidList)
            pnids.add(pnid)

            intent.putExtra(PNIDS_CLEAR_LIST_KEY, pnids as Serializable)
        }

        intent.putExtra(PUSH_ID_INTENT_KEY, mPushId)
        intent.action = "com.caldavia.android.CLEAR_NOTIF"
        // A random request code gives each delete intent its own PendingIntent.
        val randRequestCode = Random().nextInt()
        mBuilder.setDeleteIntent(
            PendingIntent.getBroadcast(
                mContext,
                randRequestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    private fun setActions() {
        // Actions are added only when exactly one notification is shown. The payload's actions
        // value is a JSON array of objects with title and identifier.
        if (mNotifBundle.containsKey(ACTION_KEY) && mNotifCount == 1) {
            val intent = Intent(Quora.context, QuoraActivity::class.java)
            intent.putExtra(LANGUAGE_KEY, mLanguage)
            intent.putExtra(SUBDOMAIN_KEY, mSubdomain)
            // -1 is passed to FCMIntentService.parseInteger as the fallback notif_type.
            val notifType = FCMIntentService.parseInteger(mNotifBundle[NOTIF_TYPE_KEY], -1)
            val snid = mNotifBundle[SNID_KEY]

            try {
                val actionJSON = JSONArray(mNotifBundle[ACTION_KEY])
                val len = actionJSON.length()
                for (i in 0 until len) {
                    val action = actionJSON.getJSONObject(i)

                    val title = action.optString(ACTION_TITLE)
                    val identifier = action.optString(ACTION_IDENTIFIER)
                    // Each button sends NotifActionService a JSON body with notif_type, snid and
                    // the action's identifier.
                    val requestBody = QJSONObject()

                    requestBody.put(NOTIF_TYPE_KEY, notifType)
                    requestBody.put(SNID_KEY, snid)
                    requestBody.put(ACTION_ID, identifier)

                    val postData = requestBody.toString()
                    val actionIntent = Intent(Quora.context, NotifActionService::class.java)
                    actionIntent.action = "com.caldavia.android.CALL_API"
                    actionIntent.putExtra("message_data", postData)
                    actionIntent.putExtra(NOTIF_ID_KEY, notificationId)
                    actionIntent.putExtra(PUSH_ID_INTENT_KEY, mPushId)
                    val requestCode = Random().nextInt()

                    // A random request code plus FLAG_CANCEL_CURRENT gives each button its own
                    // PendingIntent.
                    val actionPI = PendingIntent.getService(
                        mContext,
                        requestCode,
                        actionIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                    )

                    val action_ = NotificationCompat.Action.Builder(0, title, actionPI).build()
                    mBuilder.addAction(action_)
                }
            } catch (e: JSONException) {
                // Malformed JSON stops the loop. Actions added before the failure stay on the
                // builder.
                QLog.e(TAG, e.message, e)
            }

        }
    }

    companion object {
        private val TAG = QUtil.makeTagName(QNotification::class.java)

        const val PUSH_ID_KEY = "push_id"
        const val PUSH_TYPE_KEY = "push_type"
        const val QMSG_TYPE_KEY = "qmsg_type"
        const val QMSG_TYPE_INBOX = "inbox_msg"
        const val QMSG_TYPE_PUSH = "push_notif"
        const val NOTIF_ID_KEY = "system_notif_id"
        const val TYPE_KEY = "type"
        const val SNID_KEY = "snid"
        const val SNID_QUERY_PARAM = "__snid3__"
        const val TIID_KEY = "tiid"
        const val TIID_QUERY_PARAM = "__tiids__"
        const val PNID_KEY = "pnid"
        const val PNID_CLEAR_KEY = "pnid_clear"
        const val CONTENT_TITLE_KEY = "content_title"
        const val TITLE_KEY = "title"
        const val CLEAR_CLICKED_NOTIF = "clear_clicked_notif"
        const val DELETE_COLLAPSE_KEY = "delete_collapse_id"
        private const val LANGUAGE_KEY = "language"
        private const val CHANNEL_KEY = "channel"
        private const val SUBDOMAIN_KEY = "subdomain"
        const val ALERT_KEY = "alert"
        const val URL_KEY = "url"
        private const val BIG_TEXT_KEY = "big_text"
        private const val SUMMARY_TEXT_KEY = "summary_text"
        const val SUMMARY_COUNT = "summary-arg-count"
        const val SUMMARY_ARG = "summary-arg"
        private const val PENDING_NUMBER_KEY = "pending_number"
        private const val SMALL_ICON_KEY = "small_icon"
        private const val LARGE_ICON_KEY = "large_icon"
        private const val PENDING_INTENT_FLAG_KEY = "pending_intent_flag"
        private const val PENDING_INTENT_NO_CREATE = "noCreate"
        private const val PENDING_INTENT_ONE_SHOT = "oneShot"
        private const val PENDING_INTENT_CANCEL = "cancelCurrent"
        private const val ACTION_KEY = "actions"
        private const val ACTION_TITLE = "title"
        private const val ACTION_IDENTIFIER = "identifier"
        private const val ACTION_ID = "action_id"
        private const val NOTIF_TYPE_KEY = "notif_type"
        const val COLLAPSE_KEY = "collapse_id"

        private const val STYLE_KEY = "style"
        private const val STYLE_BIG_PICTURE = "bigPictureStyle"
        private const val STYLE_BIG_TEXT = "bigTextStyle"
        private const val STYLE_INBOX = "inboxStyle"
        const val SILENT_KEY = "silent"

        const val CATEGORY_KEY = "category"
        const val DEFAULT_PUSH_TYPE = 1
        private const val PROMO_PUSH_TYPE = 2

        const val BADGE_KEY = "badge"
        private const val TICKER_KEY = "ticker"

        const val PUSH_ID_INTENT_KEY = "push_id_intent"

        const val PNIDS_CLEAR_LIST_KEY = "multi_pnids_clear"
        const val PNIDS_KEY = "pnids"
        const val SNIDS_KEY = "snids"
        const val DONT_BADGE_SAMSUNG = "dont_badge_samsung"
        const val BUNDLE_URL = "bundle_url"

        /**
         * Returns 0 when the key is missing or its value is not an integer, and logs the parse
         * error. Example: "12" gives 12, "abc" gives 0.
         */
        fun getIntegerIdentifier(key: String, data: Map<String, String>): Int {
            if (!QUtil.containsKey(data, key)) return 0

            val value = data.getValue(key)
            var result = 0
            try {
                result = value.toInt()
            } catch (nfe: NumberFormatException) {
                QLog.e(TAG, nfe.message, nfe)
            }

            return result
        }
    }
}
