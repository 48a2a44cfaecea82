/*
 * Sets up process-wide services when the application process starts and keeps a few static handles
 * that other code reads through the companion object. onCreate runs a fixed sequence: it starts
 * cold-start and drop-off timing, stores the application context and resources, then prepares
 * databases, host, language, deep-link and attribution setup, theme and network monitoring, and
 * defers a few reports by two seconds. A one-shot lifecycle callback decides whether this start
 * really came from launching an activity and discards the timing if not. The companion also
 * restarts the activity stack and stops the cold-start timer that onCreate started.
 */
package com.caldavia.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.webkit.WebView
import androidx.work.Configuration
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.fragments.qwvf.QRevisionManager
import com.caldavia.android.logging.ApiLogs
import com.caldavia.android.logging.KochavaLogger
import com.caldavia.android.logging.QChargingStatusWorker
import com.caldavia.android.logging.QColdStartLogging
import com.caldavia.android.logging.QDropOffLogger
import com.caldavia.android.logging.QErrorPageLogger
import com.caldavia.android.logging.QLogTools
import com.caldavia.android.logging.QPageLoadPerformanceLogger
import com.caldavia.android.logging.QSpeedLogger
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.model.DbWriter
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.networking.NetworkMonitor
import com.caldavia.android.silos.SiloUtils
import com.caldavia.android.util.AppVersionUtil
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.SDKVersionUtil
import com.caldavia.android.util.Theme
import com.caldavia.android.util.WorkManagerUtil
import io.branch.referral.Branch
import org.json.JSONObject

class Quora : Application(), Configuration.Provider {

    /**
     * Set by the lifecycle callback in checkIfColdStart once any activity's onCreate runs, and
     * never reset afterwards.
     */
    private var firstActivityCreated = false

    private fun checkIfColdStart() {
        // If this is a cold start, the first activity's onCreate() will be called almost
        // immediately. So we can check for this, and if the first activity never calls onCreate(),
        // we know we didn't come from a cold start.
        val callbacks = object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (!firstActivityCreated) {
                    firstActivityCreated = true
                }
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
        registerActivityLifecycleCallbacks(callbacks)
        // Handler() binds to the main looper because onCreate runs there, so this check runs only
        // after the current startup message finishes, which gives a launching activity the chance
        // to be created first. The callback is removed in either case, so it only ever observes
        // that first window.
        Handler().post {
            if (!firstActivityCreated) {
                // If we're here, the application must have been launched some other way (not from cold start).
                QDropOffLogger.discardDirectHomeSequence()
                QColdStartLogging.discardAppStart()
            }
            unregisterActivityLifecycleCallbacks(callbacks)
        }
    }

    override fun onCreate() {
        // Recorded before anything else, with the end recorded as the last step of onCreate, so
        // the measured span covers all the work in between.
        QColdStartLogging.recordAppStart()
        QColdStartLogging.recordActivityCreationStart(this)
        // Stored before the calls below, several of which are passed this context.
        context = applicationContext
        if (context != null) {
            Quora.resources = context!!.resources
        }
        checkIfColdStart()
        QDropOffLogger.startDirectHomeSequence()
        DbWriter.initializeDatabases()
        AppVersionUtil.initialize()

        WorkManagerUtil.cancelAllIfNecessary(context)

        coldStartPerfLogger = QPageLoadPerformanceLogger()
        // The logger field is private, so within this class the timing ends only through
        // stopColdStartTimer in the companion.
        coldStartPerfLogger!!.startTimer(APP_COLD_START_PERF_KEY)
        super.onCreate()
        QRevisionManager.initializeMessageHandler()
        // A saved subdomain overrides the host's default; with no saved value the host is left
        // unchanged.
        val subdomain = QKeyValueStore.getString("subdomainDefault")
        if (subdomain != null) {
            QHost.setSubdomain(subdomain)
        }
        SiloUtils.syncLanguage(context)
        Branch.enableDebugMode()
        Branch.getAutoInstance(this)
        KochavaLogger.initKochavaIfNeeded()
        // From Android 9 a WebView data directory cannot be shared between processes, so a process
        // whose name differs from the package name gets its own directory suffix.
        if (SDKVersionUtil.hasPie()) {
            val processName = getProcessName()
            val packageName = packageName
            if (packageName != processName) {
                QLog.e(TAG, "Package name $packageName is not same as process name $processName")
                WebView.setDataDirectorySuffix(processName)
            }
        }
        setApplicationTheme()
        QSpeedLogger.reset()
        QErrorPageLogger.init()
        NetworkMonitor.getInstance().startMonitoring(this)
        val TAG = TAG
        // Runs two seconds after startup, keeping referrer logging, charging-status scheduling and
        // crash reporting off the startup sequence; crash info is sent only when Crashlytics
        // reports that the previous run crashed.
        QHandler(TAG).postDelayed(object : QRunnable(TAG) {
            override fun tryRun() {
                ApiLogs.logFacebookReferrer()
                context?.let { QChargingStatusWorker.scheduleChargingStatusLog(it) }
                if (FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()) {
                    QLogTools.sendCrashInfo()
                }
            }
        }, 2000)
        QColdStartLogging.recordActivityCreationEnd(this)
    }

    private fun setApplicationTheme() {
        if (QThemeUtil.isDarkModeEnabled()) {
            QThemeUtil.setTheme(Theme.DARK)
        }
    }

    /**
     * WorkManager reads its configuration from the application because this class implements
     * Configuration.Provider.
     */
    override fun getWorkManagerConfiguration(): Configuration {
        return WorkManagerUtil.getWorkManagerConfiguration()
    }

    companion object {
        private val TAG: String = QUtil.makeTagName(Quora::class.java)

        const val APP_COLD_START_PERF_KEY = "app_cold_start_launch"

        // shared data can be accessed statically, just to make things easier
        @JvmField
        var context: Context? = null
        fun getContext(): Context? = context
        var resources: Resources? = null
        /** Where InstallReferrerReceiver was told to send the user once signed in (the referrer's nexthttp). */
        @JvmField
        var postAuthUrl: String? = null
        private var coldStartPerfLogger: QPageLoadPerformanceLogger? = null
        private const val DEFAULT_LANGUAGE = "en"
        const val DEFAULT_LANGUAGE_KEY = "defaultLanguage"

        /**
         * Runs when the class is first loaded, so the "en" default for DEFAULT_LANGUAGE_KEY is
         * registered before onCreate or any caller reads it.
         */
        init {
            QKeyValueStore.registerStringDefault(DEFAULT_LANGUAGE_KEY, DEFAULT_LANGUAGE)
        }

        /** The first generation's signed-out mode (pushes shown without an account); nothing in the app turns it on. */
        @JvmStatic
        fun useLoggedOutMode(): Boolean = false

        /**
         * Only sends the FINISH_QUORA_ACTIVITIES message through the broadcaster; this method
         * finishes nothing itself.
         */
        fun finishQuoraActivities() {
            QMessageBroadcaster.handle(MessageDict.FINISH_QUORA_ACTIVITIES)
        }

        /**
         * The language is synced even when context is null, after which the method returns. With
         * the login fix on, the clear-task and new-task flags empty the current task and start
         * QuoraActivity as its only activity; otherwise LoginManager picks the activity for the
         * current login state.
         */
        @JvmStatic
        fun resetActivities(context: Context?) {
            SiloUtils.syncLanguage(context)
            context ?: return
            if (LoginManager.useFixForLogin()) {
                val intent = Intent()
                intent.setClass(context, QuoraActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                appContextStartActivity(intent)
            } else {
                LoginManager.startActivityForCurrentLoginState(context)
            }
        }

        /**
         * NEW_TASK is added because the start goes through the application context rather than an
         * activity; while the static context is still null the intent is dropped without error.
         */
        @JvmStatic
        fun appContextStartActivity(intent: Intent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.let {
                it.startActivity(intent)
            }
        }

        /**
         * Does nothing if onCreate has not yet created the logger.
         */
        fun stopColdStartTimer(data: JSONObject?) {
            coldStartPerfLogger?.stopTimer(APP_COLD_START_PERF_KEY, data, null, true)
        }
    }
}
