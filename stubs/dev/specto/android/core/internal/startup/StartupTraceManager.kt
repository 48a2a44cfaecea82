// Stand-in for the Specto SDK's startup tracing (not on Maven Central): whether the startup trace runs
// and is complete, its timeout, and the two plugins that add the startup time and metrics entries to the
// startup trace while it is the active trace.
package dev.specto.android.core.internal.startup

import dev.specto.android.core.STARTUP_TRACE
import dev.specto.android.core.internal.interactions.InteractionTraceManager
import dev.specto.android.core.internal.interactions.NativeInteractionTraceManager
import dev.specto.android.core.internal.interactions.Trace

internal class StartupTraceManager(
    traces: NativeInteractionTraceManager,
    val isStartupTraceEnabled: Boolean,
    val traceTimeoutSec: Long
) {
    val interactionTraceManager: InteractionTraceManager = traces
    var isAppStartupComplete = false
    val startupTimePlugin = StartupTimePlugin(traces)
    val startupMetricsPlugin = StartupMetricsPlugin(traces)
}

internal open class StartupPlugin(private val traces: NativeInteractionTraceManager) {

    val isActive
        get() = traces._activeTrace?.let { it.interactionName == STARTUP_TRACE && it.status == Trace.Status.ACTIVE } == true

    fun logEntry(fill: StartupEntry.() -> Unit) {
        traces._activeTrace?.entries?.add(StartupEntry().apply(fill))
    }
}

internal class StartupTimePlugin(traces: NativeInteractionTraceManager) : StartupPlugin(traces) {
    var startupTimeLogged = false
}

internal class StartupMetricsPlugin(traces: NativeInteractionTraceManager) : StartupPlugin(traces) {
    var startupMetricsLogged = false
}

/** An entry of the startup trace: the fields set on it. */
internal class StartupEntry {
    private val fields = LinkedHashMap<String, Long>()

    fun setStartupTimeNs(value: Long) {
        fields["startupTimeNs"] = value
    }

    fun setStartupMetricsTimestampNs(value: Long) {
        fields["startupMetricsTimestampNs"] = value
    }

    override fun toString() = fields.toString()
}
