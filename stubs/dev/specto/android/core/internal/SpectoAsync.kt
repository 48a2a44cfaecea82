// Stand-in for the Specto SDK's SpectoAsync (dev.specto.android.core.internal, not on Maven Central):
// the state Specto's calls share (enabled flag, tracing executor, call-metadata collector); trace
// annotations and spans go to the tracing executor like Specto's other calls.
package dev.specto.android.core.internal

import dev.specto.android.core.AnnotateTraceTask
import dev.specto.android.core.SpanHandler
import dev.specto.android.core.Specto
import dev.specto.android.core.StartSpanTask
import dev.specto.android.core.internal.traces.ApiCallMetaCollector
import java.util.concurrent.Executor

internal class SpectoAsync {
    var enabled = true
    var executor: Executor? = null
    var apiCallMetaCollector: ApiCallMetaCollector? = null

    fun annotateTrace(interactionName: String, key: String, value: String) {
        if (!enabled || apiCallMetaCollector == null) {
            return
        }
        executor?.execute(AnnotateTraceTask(interactionName, key, value))
    }

    fun startSpan(name: String): SpanHandler {
        val meta = if (enabled) apiCallMetaCollector?.collect() else null
        val executor = executor
        if (meta == null || executor == null) {
            return SpanHandler {}
        }
        executor.execute(StartSpanTask(meta, name))
        return SpanHandler { Specto.endSpan(name) }
    }
}
