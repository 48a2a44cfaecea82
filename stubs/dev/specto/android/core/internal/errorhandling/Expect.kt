// Stand-in for the Specto SDK's error handling (dev.specto.android.core.internal.errorhandling, not on
// Maven Central): the SDK's Belay expect, whose failures are logged, and the tracing-thread check.
package dev.specto.android.core.internal.errorhandling

import android.util.Log
import dev.specto.android.core.internal.concurrency.SpectoExecutors
import dev.specto.belay.Expect

internal val expect = Expect { e -> Log.e("specto", "Failed expectation: ${e.message}", e) }

internal fun Expect.isTracingThread() {
    if (!SpectoExecutors.isTracingThread()) {
        fail("Expected to run on the tracing thread but ran on \"${Thread.currentThread().name}\"")
    }
}
