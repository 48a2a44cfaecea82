// Stand-in for the Specto SDK's interaction traces (dev.specto.android.core.internal.interactions, not on
// Maven Central): one active trace and the open spans, kept in memory on the tracing thread, with their
// annotations and entries; an ended trace or span is logged with its duration. An active trace times
// out after the timeout. Nothing is sent.
package dev.specto.android.core.internal.interactions

import dev.specto.android.core.internal.controller.LogManager
import dev.specto.android.core.internal.traces.ApiCallMeta
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class Trace(val interactionName: String, val startNs: Long) {
    enum class Status { ACTIVE, ENDED, TIMED_OUT }

    var status = Status.ACTIVE
    val annotations = LinkedHashMap<String, String>()
    val entries = ArrayList<Any>()
}

internal interface InteractionTraceManager

internal class NativeInteractionTraceManager(
    private val tracingExecutor: ScheduledExecutorService,
    private val timeoutSec: Long,
    private val logManager: LogManager
) : InteractionTraceManager {

    var _activeTrace: Trace? = null
    private val openSpans = LinkedHashMap<String, Trace>()

    fun startTrace(interactionName: String, meta: ApiCallMeta) {
        val trace = Trace(interactionName, meta.timestampNs)
        _activeTrace = trace
        tracingExecutor.schedule({
            if (trace.status == Trace.Status.ACTIVE) {
                trace.status = Trace.Status.TIMED_OUT
                logManager.warn("Trace \"$interactionName\" timed out after ${timeoutSec}s")
            }
        }, timeoutSec, TimeUnit.SECONDS)
    }

    fun annotateTrace(interactionName: String, key: String, value: String) {
        val trace = activeTrace(interactionName) ?: return
        trace.annotations[key] = value
    }

    fun endTrace(interactionName: String, meta: ApiCallMeta) {
        val trace = activeTrace(interactionName) ?: return
        trace.status = Trace.Status.ENDED
        _activeTrace = null
        logManager.info(describe("Trace", trace, meta))
    }

    fun startSpan(name: String, meta: ApiCallMeta) {
        openSpans[name] = Trace(name, meta.timestampNs)
    }

    fun annotateSpan(name: String, key: String, value: String) {
        val span = openSpans[name] ?: return logManager.warn("No open span \"$name\"")
        span.annotations[key] = value
    }

    fun endSpan(name: String, meta: ApiCallMeta) {
        val span = openSpans.remove(name) ?: return logManager.warn("No open span \"$name\"")
        logManager.info(describe("Span", span, meta))
    }

    private fun activeTrace(interactionName: String): Trace? {
        val trace = _activeTrace?.takeIf { it.interactionName == interactionName && it.status == Trace.Status.ACTIVE }
        if (trace == null) {
            logManager.warn("No active trace \"$interactionName\"")
        }
        return trace
    }

    private fun describe(kind: String, trace: Trace, end: ApiCallMeta) =
        "$kind \"${trace.interactionName}\": ${TimeUnit.NANOSECONDS.toMillis(end.timestampNs - trace.startNs)} ms," +
            " annotations ${trace.annotations}, entries ${trace.entries}"
}
