// Stand-in for the Specto SDK's call metadata (dev.specto.android.core.internal.traces, not on Maven
// Central): the time of a Specto call, taken on the caller's thread (elapsedRealtimeNanos, the clock of
// Specto.classLoadElapsedRealtimeNs).
package dev.specto.android.core.internal.traces

import android.os.SystemClock

internal class ApiCallMeta(val timestampNs: Long)

internal class ApiCallMetaCollector {
    fun collect() = ApiCallMeta(SystemClock.elapsedRealtimeNanos())
}
