// Stand-in for the Specto SDK's tracing tasks (dev.specto.android.core, not on Maven Central): the work
// Specto's calls queue on the tracing executor. InitTask sets up the local graph (app data, trace
// manager, startup trace); the others act on its trace manager, which keeps traces and spans in memory
// and logs them when they end. Nothing is sent.
package dev.specto.android.core

import android.app.Application
import dev.specto.android.core.internal.ApplicationData
import dev.specto.android.core.internal.MarkAppStartupCompleteRunnable
import dev.specto.android.core.internal.concurrency.SpectoExecutors
import dev.specto.android.core.internal.configuration.MergedLocalConfiguration
import dev.specto.android.core.internal.controller.DefaultController
import dev.specto.android.core.internal.controller.LogManager
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.errorhandling.isTracingThread
import dev.specto.android.core.internal.graph.DefaultGraph
import dev.specto.android.core.internal.graph.nullableGraph
import dev.specto.android.core.internal.interactions.NativeInteractionTraceManager
import dev.specto.android.core.internal.lifecycle.ActivityTracker
import dev.specto.android.core.internal.startup.StartupTraceManager
import dev.specto.android.core.internal.traces.ApiCallMeta
import dev.specto.android.core.internal.traces.ApiCallMetaCollector

internal const val STARTUP_TRACE = "dev.specto.startup"
private const val TRACE_TIMEOUT_SEC = 30L

/** The trace manager of the graph InitTask made, or null before it ran or when it failed. */
private fun traces(): NativeInteractionTraceManager? {
    expect.isTracingThread()
    val controller = (nullableGraph as DefaultGraph?)?.controller as DefaultController?
    return controller?.startupTraceManager?.interactionTraceManager as NativeInteractionTraceManager?
}

internal class InitTask(
    private val application: Application,
    private val configuration: MergedLocalConfiguration,
    private val executors: SpectoExecutors,
    private val apiCallMetaCollector: ApiCallMetaCollector,
    private val activityTracker: ActivityTracker,
    private val initApiCallMeta: ApiCallMeta
) : Runnable {
    override fun run() {
        expect.isTracingThread()
        val logManager = LogManager()
        val appData = ApplicationData(application)
        val traces = NativeInteractionTraceManager(executors.tracing, TRACE_TIMEOUT_SEC, logManager)
        val startupTraceManager = StartupTraceManager(
            traces, configuration.traceStartup && appData.isMainProcess, TRACE_TIMEOUT_SEC
        )
        nullableGraph = DefaultGraph(DefaultController(appData, logManager, startupTraceManager))
        logManager.info(
            "Specto traces locally: ${appData.info}, installation ${appData.installationId}, ${appData.environment}"
        )
        if (startupTraceManager.isStartupTraceEnabled) {
            traces.startTrace(STARTUP_TRACE, initApiCallMeta)
        }
    }
}

internal class StartTraceTask(private val meta: ApiCallMeta, private val interactionName: String) : Runnable {
    override fun run() {
        traces()?.startTrace(interactionName, meta)
    }
}

internal class EndTraceTask(private val meta: ApiCallMeta, private val interactionName: String) : Runnable {
    override fun run() {
        traces()?.endTrace(interactionName, meta)
    }
}

internal class AnnotateTraceTask(
    private val interactionName: String,
    private val key: String,
    private val value: String
) : Runnable {
    override fun run() {
        traces()?.annotateTrace(interactionName, key, value)
    }
}

internal class StartSpanTask(private val meta: ApiCallMeta, private val name: String) : Runnable {
    override fun run() {
        traces()?.startSpan(name, meta)
    }
}

internal class AnnotateSpanTask(
    private val meta: ApiCallMeta,
    private val name: String,
    private val key: String,
    private val value: String
) : Runnable {
    override fun run() {
        traces()?.annotateSpan(name, key, value)
    }
}

internal class EndSpanTask(private val meta: ApiCallMeta, private val name: String) : Runnable {
    override fun run() {
        traces()?.endSpan(name, meta)
    }
}

internal typealias MarkAppStartupCompleteTask = MarkAppStartupCompleteRunnable
