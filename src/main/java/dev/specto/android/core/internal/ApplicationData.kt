/*
 * Collects facts about the host app from the package manager and keeps them for the rest of the
 * SDK. The constructor's init block reads the manifest meta-data and package info once. Version
 * fields are filled there, and the lazy values (debug flag, the AppInfo proto, installation id,
 * environment, main-process check) are each computed on first access and then cached.
 * runningAppProcessInfo and processIsOfForegroundImportance are recomputed on every read by
 * scanning the ActivityManager's process list for this pid.
 */
package dev.specto.android.core.internal

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.content.Context
import android.content.Context.ACTIVITY_SERVICE
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.os.Process
import androidx.core.content.pm.PackageInfoCompat
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.proto.AppinfoGenerated.AndroidAppInfo
import dev.specto.proto.AppinfoGenerated.AppInfo
import java.util.UUID

internal class ApplicationData(private val application: Application) {
    val id = application.packageName
    private val apiKey: String
    val lastUpdateTime: Long
    val versionCode: String
    private val versionName: String

    /**
     * `and` binds tighter than `!=`, so this is true only when the FLAG_DEBUGGABLE bit is set in
     * the application flags.
     */
    val debuggable by lazy {
        application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    /**
     * Built once, so the debugger-attached value reflects the moment of first access, not later
     * attaches.
     */
    val info: AppInfo by lazy {
        AppInfo.newBuilder()
            .setAppId(id)
            .setAppVersion(versionCode)
            .setAppVersionName(versionName)
            .setPlatform(AppInfo.Platform.ANDROID)
            .setSdkVersion("1.0.0")
            .setIsDebuggerAttached(Debug.isDebuggerConnected())
            .apply {
                val builder = AndroidAppInfo.newBuilder()
                    .setIsDebuggable(debuggable)

                // metaData is null when the manifest declares no meta-data; the safe call then
                // yields null and no build id is set.
                val buildId = application.packageManager
                    .getApplicationInfo(id, PackageManager.GET_META_DATA)
                    .metaData
                    ?.getString("dev.specto.BUILD_ID")

                if (buildId != null) {
                    builder.setBuildId(buildId)
                }

                setAndroidAppInfo(builder)
            }
            .build()
    }

    /**
     * The first access in a process returns the stored id, or creates a random UUID and writes it
     * asynchronously with apply(). Later processes read that persisted value back.
     */
    val installationId by lazy {
        val sharedPreferences = application.getSharedPreferences("specto.install", Context.MODE_PRIVATE)
        sharedPreferences
            .getString("specto.id", null)
            .let {
                when (it) {
                    null -> {
                        val id = UUID.randomUUID().toString()
                        sharedPreferences
                            .edit()
                            .putString("specto.id", id)
                            .apply()
                        id
                    }
                    else -> it
                }
            }
    }

    /**
     * Picks the Environment whose id equals the meta-data string; a missing value or an unmatched
     * one falls back to PRODUCTION.
     */
    val environment by lazy {
        application.packageManager
            .getApplicationInfo(id, PackageManager.GET_META_DATA)
            .metaData
            ?.getString("dev.specto.ENVIRONMENT")
            ?.let { id ->
                Environment.values().firstOrNull { it.id == id }
            } ?: Environment.PRODUCTION
    }

    val isMainProcess by lazy {
        // False when the process lookup fails, because null never equals the package name.
        runningAppProcessInfo?.processName == application.packageName
    }

    /**
     * A null process info is never in the set, so this yields false. FOREGROUND_SERVICE is only
     * added on API 23+, and setOfNotNull drops the null on older versions.
     */
    val processIsOfForegroundImportance
        get() = runningAppProcessInfo?.importance in setOfNotNull(
            RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
            RunningAppProcessInfo.IMPORTANCE_VISIBLE,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
            } else null
        )

    val runningAppProcessInfo: RunningAppProcessInfo?
        get() {
            val currentPid = Process.myPid()
            val activityManager = application.getSystemService(ACTIVITY_SERVICE) as ActivityManager

            // Returns the first entry whose pid matches this process.
            activityManager.runningAppProcesses.forEach { processInfo ->
                if (processInfo.pid == currentPid) {
                    return processInfo
                }
            }

            // Reached only when no entry matches; reports the failure and lets callers handle
            // null.
            expect.fail("Could not find current process in running app processes")
            return null
        }

    init {
        application.packageManager.let { packageManager ->
            packageManager.getApplicationInfo(id, PackageManager.GET_META_DATA).let { appInfo ->
                apiKey = appInfo.metaData?.getString("dev.specto.API_KEY") ?: ""
            }

            packageManager.getPackageInfo(id, 0).let { packageInfo ->
                lastUpdateTime = packageInfo.lastUpdateTime
                // Stored as a decimal string of the long version code.
                versionCode = PackageInfoCompat.getLongVersionCode(packageInfo).toString()
                // versionName may be null in the package info, hence the "UNKNOWN" fallback.
                versionName = packageInfo.versionName ?: "UNKNOWN"
            }
        }
    }
}
