/*
 * Shows a custom share chooser for plain text and reports the user's choice back to the web page.
 * Entries come in three groups: the activities of priority packages, in the request's priority
 * order; then the request's extra buttons; then every other exported activity that accepts
 * ACTION_SEND. sharePackageResolveInfos and shareDisplayStrings are filled in step so that a
 * dialog position indexes both. Extra buttons are told apart by matching their display text
 * against extraButtonStringsArray. Choosing an app starts it with a per-app text and logs the
 * share. Any tap in the list then sends "nativeShareSheetDismissed" to JavaScript.
 */
package com.caldavia.android.messages.callbacks

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.util.MetricsUtil
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import org.json.JSONException
import org.json.JSONObject

class ShowNativeShareMessage : IMessageHandlerCallback {

    companion object {
        private val TAG = QUtil.makeTagName(ShowNativeShareMessage::class.java)

        /**
         * The fallback key into "share_text_data" for packages not in the map below.
         */
        private const val DEFAULT_SHARE_TEXT_KEY = "default_share_text"

        // Maps a share target's package name to the key of its text in "share_text_data".
        private val packageNameToShareText = HashMap<String, String>().apply {
            put("com.whatsapp", "whatsapp_share_text")
            put("com.facebook.katana", "facebook_share_text")
            put("com.twitter.android", "twitter_share_text")
            put("com.google.android.apps.messaging", "text_message_share_text")
            put("jp.naver.line.android", "line_share_text")
            // The last entry points at a URL key rather than a text key, so that package is sent
            // whatever string is stored under it.
            put("com.google.android.gm", "email_share_url")
        }
    }

    override fun handle(data: JSONObject, webviewController: QWebViewController) {
        val activity = webviewController.qBaseActivity as Activity
        val subject = data.optString("share_subject")
        val shareText = data.optString("share_text")
        // Both of these use org.json getters, which throw JSONException when the key is absent, so
        // both fields are required in the request.
        val textData = data.getJSONObject("share_text_data")
        val packageNamesArray = data.getJSONArray("share_priority_packages")

        val extraButtons = data.optJSONArray("extra_buttons")
        val extraButtonStringsArray = ArrayList<CharSequence>()
        val extraButtonIconsArray = ArrayList<String>()

        val packageNames = arrayListOf<String>()
        val length = packageNamesArray.length()
        for (index in 0 until length) {
            packageNames.add(packageNamesArray.getString(index))
        }

        // A missing "target" becomes an empty object, so share logging always has a value to send.
        val target = data.optJSONObject("target") ?: JSONObject()

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        // One intent is built here and reused for every choice; the listener later sets its text
        // and component.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

        val packageManager = activity?.packageManager
        if (packageManager == null) {
            QUtil.safeToast(R.string.share_app_unavailable)
            QLog.e(TAG, Exception("Package Manager is not available while sharing"))
            return
        }
        // Queries activities that accept a plain-text ACTION_SEND with no match flags.
        val resolveInfos = packageManager.queryIntentActivities(intent, 0)

        val otherResolveInfos = arrayListOf<ResolveInfo>()
        val preferredResolveInfos = arrayListOf<ResolveInfo>()
        for (resInfo in resolveInfos) {
            val packageName = resInfo.activityInfo.packageName
            val exported = resInfo.activityInfo.exported
            // Only exported activities are kept, since other apps' unexported activities cannot be
            // started from here.
            if (exported) {
                if (packageNames.contains(packageName)) {
                    preferredResolveInfos.add(resInfo)
                } else {
                    otherResolveInfos.add(resInfo)
                }
            }
        }

        val sharePackageResolveInfos = arrayListOf<ResolveInfo?>()
        val shareDisplayStrings = arrayListOf<CharSequence>()
        // The outer loop runs over the priority list, so display order follows the request, not
        // the query. A package with several share activities adds each of them.
        for (packageName in packageNames) {
            for (resInfo in preferredResolveInfos) {
                if (packageName == resInfo.activityInfo.packageName) {
                    sharePackageResolveInfos.add(resInfo)
                    shareDisplayStrings.add(resInfo.loadLabel(packageManager))
                }
            }
        }

        extraButtons?.apply {
            for (index in 0 until length()) {
                // Extra buttons have no ResolveInfo, so a null is stored at their position to keep
                // it aligned with the display text.
                sharePackageResolveInfos.add(null)

                val extra = optJSONObject(index)
                if (extra != null) {
                    val displayText = extra.optString("text")
                    // When no "icon" is given, the default name is used; only "copy" gets a
                    // distinct drawable below.
                    val displayIcon = extra.optString("icon", "quora")
                    shareDisplayStrings.add(displayText)
                    extraButtonStringsArray.add(displayText)
                    extraButtonIconsArray.add(displayIcon)
                }
            }
        }

        // The remaining apps are appended last, in the order the package manager returned them.
        for (resInfo in otherResolveInfos) {
            sharePackageResolveInfos.add(resInfo)
            shareDisplayStrings.add(resInfo.loadLabel(packageManager))
        }

        // With no context here, no dialog is built, and JavaScript is never notified.
        Quora.context?.let {
            val adapter = object: ArrayAdapter<CharSequence>(it, R.layout.dialog_share_item, shareDisplayStrings) {
                override fun getView(position: Int, recycledView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, recycledView, parent)
                    val textView = view.findViewById<TextView>(R.id.share_option_text)
                    val currentShareDisplayText = shareDisplayStrings[position]
                    textView.text = currentShareDisplayText
                    textView.setTextColor(QThemeUtil.getThemeColor(activity, R.attr.color_text_gray_dark))

                    var iconDrawable: Drawable? = null
                    // The row is treated as an extra button by its text, not its position; the
                    // contains check guards the -1 that indexOf returns on no match.
                    val iconIndexInExtraButton = extraButtonStringsArray.indexOf(currentShareDisplayText)
                    if (extraButtonStringsArray.contains(currentShareDisplayText)) {
                        val icon = extraButtonIconsArray[iconIndexInExtraButton]
                        val resource = if ("copy" == icon) R.drawable.ic_action_copy else R.mipmap.ic_launcher_adaptive
                        try {
                            iconDrawable = QUtil.getDrawable(it.resources, resource)
                        } catch (e: Exception) {
                            QLog.e(TAG, "Error in getDrawable for $icon", e)
                        }
                    } else {
                        val resInfo = sharePackageResolveInfos[position]
                        if (resInfo != null) {
                            val packageName = resInfo.activityInfo.packageName
                            // The icon comes from the package's launch intent, not from the share
                            // activity. A package without a launcher entry gets the default icon
                            // below.
                            val intent = packageManager.getLaunchIntentForPackage(packageName)
                            if (intent != null) {
                                try {
                                    iconDrawable = packageManager.getActivityIcon(intent)
                                } catch (e: PackageManager.NameNotFoundException) {
                                    QLog.e(TAG, Exception("Error fetching share package info", e))
                                }
                            }
                        }
                    }

                    if (iconDrawable == null) {
                        iconDrawable = packageManager.defaultActivityIcon
                    }

                    val size = MetricsUtil.dpToPx(32F)
                    // setCompoundDrawables draws the drawable at its own bounds, so a 32 dp square
                    // is set first; without it the icon could take any size.
                    iconDrawable.bounds = Rect(0, 0, size, size)
                    textView.setCompoundDrawables(iconDrawable, null, null, null)
                    textView.compoundDrawablePadding = MetricsUtil.dpToPx(10F)

                    return view
                }
            }

            val theme = if (QThemeUtil.isDarkModeEnabled()) {
                AlertDialog.THEME_DEVICE_DEFAULT_DARK
            } else {
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
            }
            val builder = AlertDialog.Builder(activity, theme)
            val listener = DialogInterface.OnClickListener { dialog, selectedIndex ->
                // The buttonIndex is -1 when a share app rather than an extra button was chosen
                var buttonIndex: Int
                // buttonIndex is the position among extra buttons only. For example, the second
                // extra button gives 1, whatever its row in the dialog.
                if (extraButtonStringsArray.contains(shareDisplayStrings[selectedIndex])) {
                    buttonIndex = extraButtonStringsArray.indexOf(shareDisplayStrings[selectedIndex])
                } else {
                    buttonIndex = -1
                    val resInfo = sharePackageResolveInfos[selectedIndex]
                    if (resInfo != null) {
                        val activityInfo = resInfo.activityInfo
                        QLog.i(TAG, "chosen: ${activityInfo.packageName}, exported: ${activityInfo.exported}")
                        // The text key is found from the chosen package, with a fallback to
                        // DEFAULT_SHARE_TEXT_KEY. If "share_text_data" lacks that key, the plain
                        // "share_text" is used. So an unmapped package with no default entry gets
                        // "share_text".
                        val textKey = packageNameToShareText[activityInfo.packageName] ?: DEFAULT_SHARE_TEXT_KEY
                        val customShareText = textData.optString(textKey, shareText)

                        intent.putExtra(Intent.EXTRA_TEXT, customShareText)
                        // The share is logged only when the controller has a subdomain.
                        webviewController.subdomain?.let {
                            logShareButtonClick(activityInfo.packageName, target, it)
                        }
                        // An explicit component sends the intent straight to the chosen activity,
                        // with no system chooser.
                        intent.component = ComponentName(activityInfo.packageName, activityInfo.name)
                        try {
                            activity.startActivity(intent)
                        } catch (e: Exception) {
                            QLog.e(TAG, "Failed to start activity ${activityInfo.packageName}", e)
                        }
                    }
                }

                // Sent after every list tap, whether it was an app or an extra button; failures to
                // build the JSON are only logged.
                try {
                    val data = JSONObject()
                    data.put("buttonIndex", buttonIndex)
                    webviewController.sendMessageToJavaScript("nativeShareSheetDismissed", data)
                } catch (e: JSONException) {
                    QLog.e(TAG, "Error logging share dismiss data to JS")
                }
            }
            // Cancel has no listener, so this code sends JavaScript no dismissal message for it.
            builder.setNegativeButton(R.string.cancel, null)
            builder.setAdapter(adapter, listener)
            builder.setTitle(R.string.share_chooser_title)
            builder.show()
        }
    }

    /**
     * Reports the chosen package, the request's target and the subdomain to the API without
     * waiting for a result. Success and failure are only written to the log.
     */
    private fun logShareButtonClick(packageName: String, target: JSONObject, subdomain: String) {
        val params = QJSONObject()
        params.put("action", "share_log_package")
        params.put("target", target)
        params.put("target_app", packageName)
        params.put("subdomain", subdomain)
        QNetworkCalls.callApi(params, object : QNetworkCalls.QApiCallback {
            override fun onFinish(data: JSONObject) {
                QLog.i(TAG, "Logged a new share action for $packageName")
            }
            override fun onFailure() {
                QLog.i(TAG, "Failed to log a share for $packageName")
            }
        })
    }
}
