/*
 * Handles the app's call to mark startup complete, on the tracing thread. Marking happens only
 * once per process and only in the main process. When the startup trace is enabled and still
 * active, it logs the startup duration and metrics timestamp through the startup plugins. It then
 * ends the startup trace and notifies InternalMonitor. A later call finds the completion flag
 * already set and does nothing.
 */
package dev.specto.android.core.internal

import dev.specto.android.core.Specto
import dev.specto.android.core.internal.controller.DefaultController
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.errorhandling.isTracingThread
import dev.specto.android.core.internal.graph.DefaultGraph
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.interactions.NativeInteractionTraceManager
import dev.specto.android.core.internal.interactions.Trace
import dev.specto.android.core.internal.traces.ApiCallMeta
import dev.specto.android.testing.shared.InternalMonitor
import dev.specto.belay.Return
import dev.specto.belay.isFalse
import dev.specto.belay.isTrue
import java.util.concurrent.TimeUnit

internal class MarkAppStartupCompleteRunnable constructor(
    private val meta: ApiCallMeta
) : Runnable {

    override fun run() {
        // Returns without effect when no graph is set or it has no controller.
        val controller = (nullableGraph as DefaultGraph?)?.controller as DefaultController? ?: return

        if (!controller.appData.isMainProcess) {
            controller.logManager.warn("Specto.markAppStartupComplete() can only be called from the main process," +
                " was called from process \"${controller.appData.runningAppProcessInfo?.processName}\"")
            return
        }

        expect.isTracingThread()

        val startupTraceManager = controller.startupTraceManager

        expect.isTracingThread()

        // The flag is set before the trace checks, so even a call that finds no active startup
        // trace consumes the one completion.
        if (!startupTraceManager.isAppStartupComplete) {
            startupTraceManager.isAppStartupComplete = true
            if (startupTraceManager.isStartupTraceEnabled) {
                val interactionTraceManager =
                    startupTraceManager.interactionTraceManager as NativeInteractionTraceManager
                // A timed out trace no longer counts as active
                val activeTrace = interactionTraceManager._activeTrace
                    ?.takeIf { it.status != Trace.Status.TIMED_OUT }
                    ?.interactionName
                // Only a startup trace that is current and has not timed out gets startup data
                // logged and is ended.
                if (activeTrace == "dev.specto.startup") {
                    val classLoadTime = Specto.classLoadElapsedRealtimeNs
                    // Duration from class load to the call, e.g. a class load at 1_000_000_000 ns
                    // and a call at 1_600_000_000 ns give 600_000_000 ns.
                    val startupTimeNs = meta.timestampNs - classLoadTime
                    // If traceTimeoutSec were 30, the bound would be 30_000_000_000 ns.
                    val maxTimeNs = TimeUnit.SECONDS.toNanos(startupTraceManager.traceTimeoutSec)
                    // A zero or negative duration, or one past the timeout, skips the startup time
                    // entry. Metrics are still logged and the trace still ends.
                    if (startupTimeNs !in 1..maxTimeNs) {
                        expect.fail("startupTimeMillis must be between 1 and ${maxTimeNs}ms (was ${startupTimeNs}ms)")
                    } else {
                        with(startupTraceManager.startupTimePlugin) {
                            expect(Return) {
                                isTrue(isActive, "Startup time was logged but plugin is not active")
                                isFalse(startupTimeLogged, "Startup time was already logged")
                                logEntry { setStartupTimeNs(startupTimeNs) }
                                // Set only after logging, so a repeated attempt trips the isFalse
                                // check above.
                                startupTimeLogged = true
                            }
                        }
                    }

                    with(startupTraceManager.startupMetricsPlugin) {
                        expect(Return) {
                            isTrue(isActive, "Startup metrics were logged but plugin is not active")
                            isFalse(startupMetricsLogged, "Startup metrics were already logged")
                            // Records the raw call timestamp, independent of the duration range
                            // check.
                            logEntry { setStartupMetricsTimestampNs(meta.timestampNs) }
                            startupMetricsLogged = true
                        }
                    }

                    // Ended after both plugin entries are attempted.
                    interactionTraceManager.endTrace("dev.specto.startup", meta)

                    InternalMonitor.startupTraceEnded()
                }
            }
        }
    }
}
