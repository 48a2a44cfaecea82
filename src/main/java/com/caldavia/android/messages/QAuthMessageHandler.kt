package com.caldavia.android.messages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.caldavia.android.Quora
import com.caldavia.android.components.activities.InAppBrowserActivity
import com.caldavia.android.controls.QNavBar
import com.caldavia.android.controls.login.FacebookLoginManager
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.model.QCookies
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.NotificationsUtils
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import com.facebook.login.LoginManager
import java.lang.ref.WeakReference

/**
 * Account related Message Handler
 */
object QAuthMessageHandler {
    private val TAG = QUtil.makeTagName(QAuthMessageHandler::class.java)

    private const val OAUTH_PROVIDER_KEY = "oauthProvider"
    private const val OAUTH_CALLBACK_ID_KEY = "oauthCallbackId"

    /**
     * The page that opened the last OAuth dialog; the outcome goes back to it.
     */
    private var oauthWebViewController: WeakReference<QWebViewController>? = null
    private var oauthReceiverRegistered = false

    /**
     * InAppBrowserActivity ends an OAuth flow with a local "oauth" broadcast carrying "success"
     * and "token". The page's callback gets {success, provider, access_token}.
     */
    private val oauthReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val success = intent.getBooleanExtra("success", false)
            val data = QJSONObject()
            data.put("success", success)
            data.put("provider", QKeyValueStore.getString(OAUTH_PROVIDER_KEY))
            if (success) {
                data.put("access_token", intent.getStringExtra("token"))
            }
            val callbackId = QKeyValueStore.getString(OAUTH_CALLBACK_ID_KEY)
            val webViewController = oauthWebViewController?.get()
            // Without a callback id or a live page, the outcome is dropped.
            if (callbackId != null && webViewController != null) {
                webViewController.invokeJavaScriptCallback(callbackId, data)
            }
        }
    }

    fun registerCallbacks() {
        // The signed-in account changed without a logout: everything shown belongs to the old
        // account, so its notifications, badge and profile photo go, and the activities restart.
        QMessageBroadcaster.register(MessageDict.LOGGED_IN_USER_DID_CHANGE) { _, webViewController ->
            val context: Context = webViewController.qBaseActivity ?: Quora.getContext() ?: return@register
            QNavBar.clearProfilePhotoUrl()
            NotificationsUtils.clearStatusBarNotifications(context, true, -1)
            QUtil.setSamsungHomescreenBadge(context, 0)
            QCookies.ensureCookiesWrittenToDisk()
            Quora.resetActivities(context)
        }

        // Opens the provider's sign-in page {url} in InAppBrowserActivity, or Facebook's login. The
        // provider and the callback id are kept for the outcome, which Facebook login reads as well.
        QMessageBroadcaster.register(MessageDict.SHOW_OAUTH_CONNECT_DIALOG) { data, webViewController ->
            val url = data.optString("url")
            if (url.isEmpty()) {
                QLog.e(TAG, "showOauthConnectDialog without a url")
                return@register
            }
            QKeyValueStore.setString(OAUTH_PROVIDER_KEY, data.optString("provider"))
            QKeyValueStore.setString(OAUTH_CALLBACK_ID_KEY, data.optString("callbackId"))
            oauthWebViewController = WeakReference(webViewController)
            registerOauthReceiver()

            val activity = webViewController.qBaseActivity
            // Facebook signs in through its own login, with the read permissions the page's url asks
            // for (scope); the activity's FacebookLoginManager answers the page.
            if (data.optString("provider") == "facebook" && activity != null) {
                FacebookLoginManager.setFragmentInterface(webViewController)
                val scope = Uri.parse(url).getQueryParameter("scope").orEmpty()
                LoginManager.getInstance().logInWithReadPermissions(activity, scope.split(',', ' ').filter { it.isNotEmpty() })
                return@register
            }
            val context = activity ?: Quora.getContext() ?: return@register
            val intent = Intent(context, InAppBrowserActivity::class.java).putExtra("url", url)
            if (activity != null) activity.startActivity(intent) else Quora.appContextStartActivity(intent)
        }
    }

    private fun registerOauthReceiver() {
        if (oauthReceiverRegistered) {
            return
        }
        val context = Quora.getContext() ?: return
        LocalBroadcastManager.getInstance(context).registerReceiver(oauthReceiver, IntentFilter("oauth"))
        oauthReceiverRegistered = true
    }
}
