package com.caldavia.android.util

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * QLog
 *
 * Pushes all logs to default system output, if it is a debug build.
 * Sends errors to Crashlytics if it is a release build.  Sends messages
 * to Crashlytics as breadcrumbs.
 *
 * Do NOT log sensitive user information using QLog!
 *
 */
object QLog {

    @JvmStatic
    fun v(tag: Any, message: String?) {
        log(Log.VERBOSE, tag, message, null)
    }

    @JvmStatic
    fun d(tag: Any, message: String?) {
        log(Log.DEBUG, tag, message, null)
    }

    @JvmStatic
    fun i(tag: Any, message: String?) {
        log(Log.INFO, tag, message, null)
    }

    @JvmStatic
    fun w(tag: Any, message: String?) {
        log(Log.WARN, tag, message, null)
    }

    @JvmStatic
    fun w(tag: Any, message: String?, tr: Throwable?) {
        log(Log.WARN, tag, message, tr)
    }

    @JvmStatic
    fun e(tag: Any, message: String?) {
        log(Log.ERROR, tag, message, null)
    }

    @JvmStatic
    fun e(tag: Any, message: String?, tr: Throwable?) {
        log(Log.ERROR, tag, message, tr)
    }

    @JvmStatic
    fun e(tag: Any, tr: Throwable?) {
        log(Log.ERROR, tag, null, tr)
    }

    @JvmStatic
    fun fatal(tag: Any, message: String?) {
        log(Log.ASSERT, tag, message, null)
    }

    @JvmStatic
    fun fatal(tag: Any, tr: Throwable?) {
        log(Log.ASSERT, tag, null, tr)
    }

    @JvmStatic
    fun fatal(tag: Any, message: String?, re: RuntimeException?) {
        log(Log.ASSERT, tag, message, re)
    }

    /**
     * Logs a caught error at error level, so release builds also record it in Crashlytics.
     */
    @JvmStatic
    fun cl(tag: Any, message: String?) {
        log(Log.ERROR, tag, message, null)
    }

    @JvmStatic
    fun cl(tag: Any, tr: Throwable?) {
        log(Log.ERROR, tag, null, tr)
    }

    @JvmStatic
    fun cl(tag: Any, message: String?, tr: Throwable?) {
        log(Log.ERROR, tag, message, tr)
    }

    private fun log(logLevel: Int, tag: Any, message: String?, tr: Throwable?) {
        val tagString = getTagStringFromTag(tag)
        // The message falls back to the throwable's message, then to "Unknown error". A Throwable
        // is made when none is given, so an error-level call always has an exception to record.
        val msg = message ?: tr?.message ?: "Unknown error"
        val throwable = tr ?: Throwable(msg)
        if (QUtil.isDebugBuild()) {
            Log.println(logLevel, tagString, msg)
            // In debug builds the ASSERT level used by fatal throws, so fatal calls crash during
            // development but only log in release builds.
            if (logLevel == Log.ASSERT) {
                throw RuntimeException(throwable)
            }
        } else {
            // If not a debug build send info and higher logs to crashlytics.  If it's an error log, record exception in crashlytics.
            if (logLevel >= Log.INFO) {
                // VERBOSE and DEBUG never reach Crashlytics. Every level sent here gets the "E/"
                // prefix, including INFO and WARN.
                FirebaseCrashlytics.getInstance().log("E/$tagString: $msg")
                if (logLevel >= Log.ERROR) {
                    FirebaseCrashlytics.getInstance().recordException(throwable)
                }
            }
        }
    }

    /**
     * A non-string tag is replaced by its class's simple name, so passing this tags the log by
     * class.
     */
    private fun getTagStringFromTag(tag: Any): String {
        return if (tag is String) {
            tag
        } else {
            tag.javaClass.simpleName
        }
    }
}
