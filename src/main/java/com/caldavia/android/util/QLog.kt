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

    fun v(tag: Any, message: String?) {
        log(Log.VERBOSE, tag, message, null)
    }

    fun d(tag: Any, message: String?) {
        log(Log.DEBUG, tag, message, null)
    }

    fun i(tag: Any, message: String?) {
        log(Log.INFO, tag, message, null)
    }

    fun w(tag: Any, message: String?) {
        log(Log.WARN, tag, message, null)
    }

    fun w(tag: Any, message: String?, tr: Throwable?) {
        log(Log.WARN, tag, message, tr)
    }

    fun e(tag: Any, message: String?) {
        log(Log.ERROR, tag, message, null)
    }

    fun e(tag: Any, message: String?, tr: Throwable?) {
        log(Log.ERROR, tag, message, tr)
    }

    fun e(tag: Any, tr: Throwable?) {
        log(Log.ERROR, tag, null, tr)
    }

    fun fatal(tag: Any, message: String?) {
        log(Log.ASSERT, tag, message, null)
    }

    fun fatal(tag: Any, tr: Throwable?) {
        log(Log.ASSERT, tag, null, tr)
    }

    fun fatal(tag: Any, message: String?, re: RuntimeException?) {
        log(Log.ASSERT, tag, message, re)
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
