// Stand-in for the Specto SDK's SpectoExecutors (dev.specto.android.core.internal.concurrency, not on
// Maven Central): one tracing thread that runs the queued tasks in order (and the scheduled trace
// timeouts); a task that throws is logged. Debug mode and Espresso idling resources change nothing here.
package dev.specto.android.core.internal.concurrency

import android.util.Log
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class SpectoExecutors(debug: Boolean, enableIdlingResources: Boolean) {

    val tracing = object : ScheduledThreadPoolExecutor(1, { task ->
        Thread(task, TRACING_THREAD).apply { isDaemon = true }
    }) {
        override fun execute(command: Runnable) {
            super.execute {
                try {
                    command.run()
                } catch (e: Exception) {
                    Log.e("specto", "Tracing task failed", e)
                }
            }
        }
    }

    companion object {
        private const val TRACING_THREAD = "specto-tracing"

        fun isTracingThread() = Thread.currentThread().name == TRACING_THREAD
    }
}
