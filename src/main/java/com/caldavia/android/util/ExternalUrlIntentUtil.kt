package com.caldavia.android.util

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.caldavia.android.R
import com.caldavia.android.model.QHost

object ExternalUrlIntentUtil {
    private val TAG = QUtil.makeTagName(ExternalUrlIntentUtil::class.java)

    /**
     * Returns null, after logging, when the url string is invalid.
     */
    fun getIntentForLaunchingExternalUrl(activity: Activity?, url: String): Intent? {
        if (QUtil.isValidString(url)) {
            val uri = Uri.parse(url)
            return getIntentForLaunchingExternalUrl(activity, uri)
        } else {
            QLog.e(TAG, Exception("Cannot launch url $url in external browser"))
            return null
        }
    }

    fun getIntentForLaunchingExternalUrl(activity: Activity?, uri: Uri): Intent? {
        if (activity == null || activity.packageName == null) {
            return null
        }
        val pm = activity.packageManager
        var urlToResolve = uri.toString()

        // For external urls, look up the apps that handle a plain web url instead
        if (QHost.isExternalUrl(urlToResolve)) {
            // A generic web url finds browsers rather than apps claiming this host; the intents
            // built below still carry the original uri.
            urlToResolve = "https://web-default.example/"
        }
        // Get all app's that handle uri.
        val handlers =
            pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(urlToResolve)), PackageManager.MATCH_DEFAULT_ONLY)
        // Stash any uri activity handlers that aren't us.
        val otherHandlers = ArrayList<Intent>()

        // A launching browser identifies itself with this extra; when it is absent, the empty
        // string matches no package name.
        val browserAppId = activity.intent?.getStringExtra("com.android.browser.application_id") ?: ""

        for (r in handlers) {
            if (r?.activityInfo == null) {
                continue
            }

            val packageName = r.activityInfo.packageName
            // Don't include ourselves on the list.
            if (packageName == activity.packageName) {
                continue
            }

            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage(packageName)

            // If we are called by another app, we want to set that app as default.
            if (browserAppId == packageName) {
                // Returns at once, so the calling app wins even when other handlers follow.
                return intent
            }

            otherHandlers.add(intent)
        }

        // If none, nothing to display.
        if (otherHandlers.size == 0) {
            return null
        }

        // If just one, no need to pop chooser.
        if (otherHandlers.size == 1) {
            return otherHandlers[0]
        }

        // Display an app picker.
        val intent = Intent.createChooser(
            otherHandlers.removeAt(otherHandlers.size - 1),
            activity.getString(R.string.app_open_chooser_title)
        )
        // The chooser target was already removed from otherHandlers, so each handler is listed
        // exactly once.
        return intent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            otherHandlers.toTypedArray()
        )
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, otherHandlers.toTypedArray())
    }
}
