/*
 * Keeps the app-wide login flag in QKeyValueStore and reacts when it changes. On logout it signs
 * out of Facebook and One Tap. It also broadcasts events, clears notifications, and on the legacy
 * path resets activities. startActivityForCurrentLoginState picks the next screen from the flag
 * and any pending deep link. Google auto-login and credential saving go through either One Tap or
 * Smart Lock, chosen by useOneTap, which only tryGoogleAutoLogin changes. Much of the behaviour
 * branches on useFixForLogin, a server kill switch over a local experiment. useOneTap and
 * autoLoginAttempted are in-memory and reset with the process.
 */
package com.caldavia.android.controls.login

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.caldavia.android.Quora
import com.caldavia.android.components.activities.FullScreenActivity
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.controls.QNavBar
import com.caldavia.android.experiments.QLocalSettings
import com.caldavia.android.experiments.QSettings
import com.caldavia.android.logging.QSpeedLogger
import com.caldavia.android.logging.QSpeedMetric
import com.caldavia.android.model.QCookies
import com.caldavia.android.model.QEvents
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.model.deeplink.DeepLinkHandler
import com.caldavia.android.util.NotificationsUtils
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil

object LoginManager {

    private const val LOGGED_IN_KEY = "isProbablyLoggedIn"
    private const val FORCED_LOGGED_OUT_KEY = "forced_log_out"

    /**
     * Ensures auto-login is tried at most once per process, whatever its outcome.
     */
    private var autoLoginAttempted = false
    /**
     * False until a caller passes a non-null oneTap. It decides which Google manager every method
     * here uses.
     */
    private var useOneTap = false

    /**
     * The registered defaults make reads return false or the listed id before the first write.
     */
    init {
        QKeyValueStore.registerBooleanDefault(LOGGED_IN_KEY, false)
        QKeyValueStore.registerStringDefault(SERVER_GOOGLE_ID_KEY, SERVER_GOOGLE_LOCAL_KEY)
        QKeyValueStore.registerBooleanDefault(FORCED_LOGGED_OUT_KEY, false)
    }

    const val SERVER_GOOGLE_ID_KEY = "server_google_id"
    private const val SERVER_GOOGLE_LOCAL_KEY = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"

    /**
     * The One Tap path saves only when both values are non-null. Smart Lock receives them
     * unchanged, nulls included.
     */
    fun saveCredentials(email: String?, password: String?, qba: QBaseActivity?) {
        if (useOneTap) {
            if (email != null && password != null) {
                OneTapSignInSignUpManager.savePassword(email, password)
            }
        } else {
            SmartLockLoginManager.saveEmailCredentials(email, password, qba)
        }
    }

    /**
     * Only One Tap has a deferred save, so this does nothing when Smart Lock is in use.
     */
    fun checkPendingSaveCredentials(qba: QBaseActivity?) {
        if (useOneTap) {
            OneTapSignInSignUpManager.doSavePassword(qba)
        }
    }

    fun isProbablyLoggedIn(): Boolean {
        return QKeyValueStore.getBoolean(LOGGED_IN_KEY) ?: false
    }

    fun startActivityForCurrentLoginState(context: Context?) {
        if (context == null) {
            return
        }
        val acontext = context as? AppCompatActivity
        // On the fix path a pending deep-link intent wins. Otherwise the main activity starts,
        // whether or not the user is logged in.
        if (useFixForLogin()) {
            var startIntent = DeepLinkHandler.getDeepLinkIntentIfAny(acontext)
            if (startIntent != null) {
                DeepLinkHandler.logDeepLinkOpened()
            } else {
                startIntent = Intent()
                startIntent.setClass(context, QuoraActivity::class.java)
            }
            // With share content, CLEAR_TOP|SINGLE_TOP reuses an existing instance. Otherwise
            // NEW_TASK|CLEAR_TASK starts a fresh task with an empty back stack.
            if (DeepLinkHandler.hasShareContent()) {
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            } else {
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            Quora.appContextStartActivity(startIntent)
        } else {
            val startIntent = Intent()
            if (isProbablyLoggedIn()) {
                startIntent.setClass(context, QuoraActivity::class.java)
                if (DeepLinkHandler.hasShareContent()) {
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                } else {
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                Quora.appContextStartActivity(startIntent)
            } else {
                // On the legacy path a logged-out user gets the signup page in a full-screen
                // activity with no title.
                startIntent.setClass(context, FullScreenActivity::class.java)
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startIntent.putExtra("url", QHost.baseURLWithPath("/signup"))
                startIntent.putExtra("hideTitle", true)
                Quora.appContextStartActivity(startIntent)
            }
        }
    }

    fun setLoginState(isLoggedIn: Boolean, isUserInitiated: Boolean, context: Context?) {
        // When the state is unchanged, the whole block is skipped and the call only flushes
        // cookies.
        if (isProbablyLoggedIn() != isLoggedIn) {
            if (!isLoggedIn) {
                // Logging out enrols the user in the local experiment. After that, useFixForLogin
                // returns true unless the server setting disables it.
                QLocalSettings.USE_FIX_FOR_LOGIN.joinExperiment()
            }
            if (isUserInitiated || isLoggedIn) {
                // Set on a user-initiated logout and cleared on any login. While it
                // is true, auto-login is skipped unless forced.
                QKeyValueStore.setBoolean(FORCED_LOGGED_OUT_KEY, !isLoggedIn)
            }

            if (!isLoggedIn) {
                // The SDK is touched only when it is initialized and holds a token.
                if (FacebookSdk.isInitialized() && AccessToken.getCurrentAccessToken() != null) {
                    com.facebook.login.LoginManager.getInstance().logOut()
                }
                if (useOneTap) {
                    OneTapSignInSignUpManager.signOut()
                }
            }

            // Written after the sign-outs and before the events, so listeners read the new value.
            QKeyValueStore.setBoolean(LOGGED_IN_KEY, isLoggedIn)
            if (!isLoggedIn) {
                QEvents.broadcastEvent(QEvents.Event.USER_LOGGED_OUT)
                QThemeUtil.resetTheme()
                QNavBar.Companion.clearProfilePhotoUrl()
            } else {
                // On the legacy path no login event is broadcast; that path resets activities
                // below instead.
                if (useFixForLogin()) {
                    QEvents.broadcastEvent(QEvents.Event.USER_LOGGED_IN)
                }
                DeepLinkHandler.logLoginAfterDeepLink()
                QSpeedLogger.startLogging(QSpeedMetric.LOGIN, null)
            }
            if (context != null) {
                // Runs for both login and logout, and sets the homescreen badge to zero.
                NotificationsUtils.clearStatusBarNotifications(context, true, -1)
                QUtil.setSamsungHomescreenBadge(context, 0)

                if (!useFixForLogin()) {
                    Quora.resetActivities(context)
                }
            }
        }
        // Runs on every call, even when the state did not change.
        QCookies.ensureCookiesWrittenToDisk()
    }

    /**
     * A non-null oneTap updates useOneTap even after auto-login was attempted. The result is true
     * only when this first call started a sign-in flow; later calls always return false.
     */
    fun tryGoogleAutoLogin(qba: QBaseActivity, oneTap: Boolean?, forced: Boolean?): Boolean {
        if (oneTap != null) {
            useOneTap = oneTap
        }

        var didGoogle = false
        if (!autoLoginAttempted) {
            didGoogle = tryGoogleAutoLogin(qba, forced)
            autoLoginAttempted = true
        }
        return didGoogle
    }

    /**
     * If already logged in, it returns false with no callbacks. If the user forced a logout and
     * forced is not true, it reports a failure and returns false. Otherwise it starts a flow and
     * returns true.
     */
    private fun tryGoogleAutoLogin(qba: QBaseActivity, forced: Boolean?): Boolean {
        if (isProbablyLoggedIn()) {
            return false
        }
        val loggedOut = QKeyValueStore.getBoolean(FORCED_LOGGED_OUT_KEY)
        // A null stored flag counts as not logged out.
        if (forced == true || loggedOut != true) {
            if (useOneTap) {
                OneTapSignInSignUpManager.trySignInOrSignUp(qba)
            } else {
                SmartLockLoginManager(qba).trySmartLockLogin()
            }
            return true
        } else {
            if (useOneTap) {
                OneTapSignInSignUpManager.handleLoginFailed(qba, "User has forced logged out")
            } else {
                SmartLockLoginManager.handleLoginFailed(qba, "User has forced logged out")
            }
            return false
        }
    }

    fun useFixForLogin(): Boolean {
        // The server setting takes precedence: while DISABLE_FIX_FOR_LOGIN is enabled, the result
        // is false whatever the local experiment says.
        return if (QSettings.DISABLE_FIX_FOR_LOGIN.isEnabled) false else QLocalSettings.USE_FIX_FOR_LOGIN.isEnabled
    }
}
