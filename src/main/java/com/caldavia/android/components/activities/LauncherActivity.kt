/*
 * Serves as the launch entry point: it shows the system splash screen where supported, closes
 * duplicate launcher starts, records cold-start timing around channel and logging setup, then in
 * onStart routes to a deep link target or to the screen for the current login state. The task id
 * kept in the key-value store links one launch's onCreate to the next launch's duplicate check.
 * onStart finishes the activity either directly or in the callback run after auto-login.
 */
package com.caldavia.android.components.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.experiments.QLocalSettings
import com.caldavia.android.logging.QColdStartLogging
import com.caldavia.android.logging.QNetworkLogger
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.model.deeplink.DeepLinkHandler
import com.caldavia.android.util.NotificationsUtils
import com.caldavia.android.util.QLog
import com.caldavia.android.util.SDKVersionUtil

/**
 * Activity used to launch the application.
 */
class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SDKVersionUtil.hasS()) {
            // initialize the splash screen if supported
            installSplashScreen()
        }
        // Must run before the task id is saved on the next line, since it compares the current
        // task id with the value left by the previous launch.
        exitIfSecondLaunch()
        QKeyValueStore.setInteger("lastKnownTaskId", taskId)
        QColdStartLogging.recordActivityCreationStart(this)
        NotificationsUtils.createNotificationChannels(this)
        QNetworkLogger.maybeSetLoggingEnabled()
        QColdStartLogging.recordActivityCreationEnd(this)
    }


    /**
     * When launched from the launcher while this activity is not the task root, finish this instance
     * instead of starting the app again.
     */
    private fun exitIfSecondLaunch() {
        // Only launcher starts (MAIN action with LAUNCHER category) are checked; deep links and
        // other intents pass through.
        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == intent.action) {
            if (isTaskRoot) {
                // This is the root, do nothing.
                return
            }
            val taskId = taskId
            val lastKnownId = QKeyValueStore.getInteger("lastKnownTaskId")

            // For example, task id 12 with stored 12 finishes just this instance, while stored 7
            // finishes every activity of this task.
            if (taskId == lastKnownId) {
                // Already launched once in this task, finish
                finish()
            } else {
                // Launched from another task, finish all activities of this task
                QLog.e(this, "Cancelling launch due to task id mismatch")
                finishAffinity()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (!LoginManager.isProbablyLoggedIn()) {
            QLocalSettings.USE_FIX_FOR_LOGIN.joinExperiment()
        }
        DeepLinkHandler.onDeepLinkNewIntent()
        DeepLinkHandler.processAppStartIntent(this, intent)
        // With the login fix, routing waits for deep-link auto-login when it has been attempted;
        // otherwise the login-state screen starts right away.
        if (LoginManager.useFixForLogin()) {
            if (!DeepLinkHandler.hasAttemptedDeepLinkAutoLogin()) {
                LoginManager.startActivityForCurrentLoginState(this)
                finish()
            } else {
                onAutoLoginFinished()
            }
        } else {
            // A deep link intent, when present, replaces the login-state screen; either way the
            // launcher closes.
            val deepLinkIntent = DeepLinkHandler.getDeepLinkIntentIfAny(this)
            if (deepLinkIntent == null) {
                LoginManager.startActivityForCurrentLoginState(this)
            } else {
                DeepLinkHandler.logDeepLinkOpened();
                startActivity(deepLinkIntent)
            }
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the intent read in onStart the new one rather than the intent that first
        // created the activity.
        setIntent(intent)
        DeepLinkHandler.onDeepLinkNewIntent()
    }

    private fun onAutoLoginFinished() {
        DeepLinkHandler.waitForAutoLoginFinished(Runnable {
            LoginManager.startActivityForCurrentLoginState(this)
            finish()
        })
    }

    companion object {
        /**
         * For this package this is
         * "com.caldavia.android.components.activities.LaunchFromUrlActivity".
         */
        var DEEP_LINK_ALIAS: String =
            LauncherActivity::class.java.getPackage()?.name +
                    ".LaunchFromUrlActivity"

        const val START_NEW_TASK_EXTRA = "startNewTask"
        const val IS_ANONYMOUS = "isAnon"
        const val DEEP_LINK_EXTRA = "fromDeepLink"
        const val FIRST_CLICK_EXTRA = "firstClickFree"
        const val FB_REFERRER_EXTRA = "Referer"
    }
}
