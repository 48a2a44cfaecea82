package dev.specto.android.core

import android.app.Application
import android.os.SystemClock
import android.util.Log

import dev.specto.android.core.internal.SpectoAsync
import dev.specto.android.core.internal.concurrency.SpectoExecutors
import dev.specto.android.core.internal.configuration.MergedLocalConfiguration
import dev.specto.android.core.internal.errorhandling.expect
import dev.specto.android.core.internal.lifecycle.ActivityTracker
import dev.specto.android.core.internal.traces.ApiCallMetaCollector
import dev.specto.android.testing.shared.InternalMonitor
import dev.specto.android.testing.shared.TestConfiguration
import dev.specto.belay.FailedExpectationException

object Specto {

  /**
   * Stays null until init(…) runs and again after reset(); every public method except init goes
   * through checkInit and throws IllegalStateException while it is null.
   */
  private var async: SpectoAsync? = null

  /**
   * Sets [key] to [value] in the span named [name].
   */
  @JvmStatic
  fun annotateSpan(name: String, key: String, value: String) {
    val async = checkInit("annotateSpan(…)")

    if (!async.enabled) {
      return
    }

    // Metadata is collected on the calling thread before the work moves to the executor. With no
    // collector, after a disabled or failed init, the call is dropped.
    val meta = async.apiCallMetaCollector?.collect() ?: return
    async.executor?.execute(AnnotateSpanTask(meta, name, key, value))
  }

  /**
   * Sets the [key]/[value] attribute pair in the startup trace.
   */
  @JvmStatic
  fun annotateStartupTrace(key: String, value: String) {
    // The startup trace is the trace named "dev.specto.startup".
    checkInit("annotateStartupTrace(…)").annotateTrace("dev.specto.startup", key, value)
  }

  /**
   * Sets the [key]/[value] attribute pair in the trace named [interactionName].
   */
  @JvmStatic
  fun annotateTrace(interactionName: String, key: String, value: String) {
    checkInit("annotateTrace(…)").annotateTrace(interactionName, key, value)
  }

  private fun checkInit(methodName: String): SpectoAsync {
    return checkNotNull(async) { "Specto.init(…) must be called before Specto.$methodName" }
  }

  /**
   * Ends an active span with the given name.
   */
  @JvmStatic
  fun endSpan(name: String) {
    val async = checkInit("endSpan(…)")

    if (!async.enabled) {
      return
    }

    val meta = async.apiCallMetaCollector?.collect() ?: return
    async.executor?.execute(EndSpanTask(meta, name))
  }

  /**
   * Ends the trace named [interactionName].
   */
  @JvmStatic
  fun endTrace(interactionName: String) {
    val async = checkInit("endTrace(…)")

    if (!async.enabled) {
      return
    }

    val meta = async.apiCallMetaCollector?.collect() ?: return
    async.executor?.execute(EndTraceTask(meta, interactionName))
  }

  /**
   * Initializes Specto which will configure your [application] to be monitored. This method must be
   * called before running any other [Specto] methods.
   */
  @JvmStatic
  @JvmOverloads
  fun init(
    application: Application,
    configuration: SpectoConfiguration = SpectoConfiguration.Builder().build()
  ) {
    // The instance is stored before the configuration is read, so after a disabled init later
    // calls return quietly instead of throwing.
    val async = Specto.async ?: SpectoAsync()
    Specto.async = async
    // Only the first init on this instance gets past here. A later call, even after a disabled or
    // failed one, only logs a warning.
    if (async.enabled &&
      async.executor == null &&
      async.apiCallMetaCollector == null
    ) {
      try {
        InternalMonitor.initCalled()
        async.enabled = configuration.enabled

        if (!async.enabled) {
          Log.i("specto", "Specto was disabled by the initializer configuration")
          return
        }

        val mergedConfiguration =
          MergedLocalConfiguration(configuration, TestConfiguration.internalLocalConfiguration)
        val executors =
          SpectoExecutors(mergedConfiguration.debug, mergedConfiguration.enableIdlingResources)
        async.executor = executors.tracing
        val apiCallMetaCollector = ApiCallMetaCollector()
        // Collected here, on the caller's thread at init time, before InitTask moves the rest of
        // setup to the tracing executor.
        val initApiCallMeta = apiCallMetaCollector.collect()
        async.apiCallMetaCollector = apiCallMetaCollector
        val activityTracker = ActivityTracker(application)

        // Start tracking activities, the tracker must not have been started before.
        if (activityTracker.visibleActivities != null) {
          // The failure goes to the global handler instead of being thrown, and init still queues
          // InitTask.
          expect.onGlobalFail.handleFail(
            FailedExpectationException("Expected value to be null but was non-null.")
          )
        } else {
          // The set is assigned before registering, so it is in place before any callback can run.
          activityTracker.visibleActivities = LinkedHashSet()
          activityTracker.application.registerActivityLifecycleCallbacks(activityTracker.callbacks)
        }

        executors.tracing.execute(
          InitTask(
            application, mergedConfiguration, executors, apiCallMetaCollector, activityTracker,
            initApiCallMeta
          )
        )
      } catch (e: Exception) {
        // Any exception is logged and not rethrown; fields already assigned stay set.
        Log.e("specto", "Failed to initialize Specto: $e")
      }
    } else {
      Log.w("specto", "Specto.init(…) was called more than once")
    }
  }

  /**
   * Initializes Specto which will configure your [application] to be monitored. This method must be
   * called before running any other [Specto] methods.
   *
   * The [configurationBuilder] will be called with a [SpectoConfiguration.Builder] to configure Specto.
   */
  fun init(application: Application, configurationBuilder: SpectoConfiguration.Builder.() -> Unit) {
    init(application, SpectoConfiguration.Builder().apply(configurationBuilder).build())
  }

  /**
   * Marks that your app has finished the app startup sequence.
   */
  @JvmStatic
  fun markAppStartupComplete() {
    val async = checkInit("markAppStartupComplete()")
    // Recorded before the enabled check, so it is noted even when tracing is off.
    InternalMonitor.markAppStartupCompleteCalled()

    if (!async.enabled) {
      return
    }

    val meta = async.apiCallMetaCollector?.collect() ?: return
    async.executor?.execute(MarkAppStartupCompleteTask(meta))
  }

  /**
   * Resets Specto so that it can be initialized again.
   */
  @JvmStatic
  internal fun reset() {
    // The next init(…) then builds a new SpectoAsync.
    async = null
  }

  /**
   * Opens a new span with the name [name]. When the span is done [SpanHandler.end] should be
   * called to indicate that the span is complete.
   */
  @JvmStatic
  fun startSpan(name: String): SpanHandler {
    return checkInit("startSpan(…)").startSpan(name)
  }

  /**
   * Starts the trace named [interactionName].
   */
  @JvmStatic
  fun startTrace(interactionName: String) {
    val async = checkInit("startTrace(…)")

    if (!async.enabled) {
      return
    }

    val meta = async.apiCallMetaCollector?.collect() ?: return
    async.executor?.execute(StartTraceTask(meta, interactionName))
  }

  /**
   * Executes the [block] in a span with the name [name]. After the block returns the span is ended.
   */
  fun <T : Any?> span(name: String, block: SpanAnnotationHandler.() -> T): T {
    val span = checkInit("span(…)").startSpan(name)
    try {
      return block(span)
    } finally {
      span.end()
    }
  }

  /**
   * Taken on first access to Specto; elapsedRealtimeNanos counts time in deep sleep too.
   */
  internal val classLoadElapsedRealtimeNs = SystemClock.elapsedRealtimeNanos()
}
