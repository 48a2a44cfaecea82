// Stand-in for the Specto SDK's controller (dev.specto.android.core.internal.controller, not on Maven
// Central): the app's data, the log (logcat, tag "specto") and the startup trace manager.
package dev.specto.android.core.internal.controller

import android.util.Log
import dev.specto.android.core.internal.ApplicationData
import dev.specto.android.core.internal.startup.StartupTraceManager

internal interface Controller

internal class DefaultController(
    val appData: ApplicationData,
    val logManager: LogManager,
    val startupTraceManager: StartupTraceManager
) : Controller

internal class LogManager {
    fun info(message: String) {
        Log.i("specto", message)
    }

    fun warn(message: String) {
        Log.w("specto", message)
    }
}
