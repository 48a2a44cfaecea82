// Stand-in for the Specto SDK's test monitor (dev.specto.android.testing.shared, not on Maven Central):
// plain, it notes each call in the log.
package dev.specto.android.testing.shared

import android.util.Log

object InternalMonitor {
    fun initCalled() {
        Log.d("specto", "monitor: init called")
    }

    fun markAppStartupCompleteCalled() {
        Log.d("specto", "monitor: markAppStartupComplete called")
    }

    fun startupTraceEnded() {
        Log.d("specto", "monitor: startup trace ended")
    }
}
