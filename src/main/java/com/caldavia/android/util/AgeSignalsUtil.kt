/*
 * Runs a single shared age check through the Play age signals API and passes its outcome to every
 * activity that asked while it was running. Callers enter through checkAgeSignalsWithResult, which
 * queues the callback and, if no check is in flight, calls requestAccess. A shared status leads on
 * to checkSharedAgeRange, and every path ends in finishCheck, directly or through failCheck.
 * Mutable state lives in this object and is guarded by synchronizing on it, while callbacks run
 * outside the lock. A generation counter lets listeners from a superseded request drop their
 * results, and a cached outcome answers later calls at once.
 */
package com.caldavia.android.util

import android.app.Activity
import androidx.annotation.VisibleForTesting
import com.google.android.play.agesignals.AgeSignalsAccessRequest
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.caldavia.android.Quora
import com.caldavia.android.logging.API
import com.caldavia.android.logging.QLogTools
import java.lang.ref.WeakReference

object AgeSignalsUtil {

    private val TAG = QUtil.makeTagName(this::class.java)

    /**
     * Why access is refused; a null reason in results means access is allowed.
     */
    enum class DenialReason {
        MINOR,
        VERIFICATION_REQUIRED,
    }

    /**
     * failed marks outcomes reached through an error or a missing manager; denialReason then
     * carries lastDenialReason from earlier checks.
     */
    data class CheckResult(
        val denialReason: DenialReason?,
        val failed: Boolean = false,
    )

    private const val MIN_ADULT_AGE = 18
    /**
     * Failures are counted up to this cap; reaching it lets failCheck cache the outcome so later
     * calls stop contacting the service.
     */
    private const val MAX_FAILED_ATTEMPTS = 3

    private var manager: AgeSignalsManager? = null
    /**
     * True while a request is outstanding; new callers then only join pendingCallbacks.
     */
    private var checkInFlight = false
    /**
     * Once set, later calls answer immediately from cachedDenialReason without contacting the
     * service.
     */
    private var checkComplete = false
    /**
     * Set after any finished check, cached or not; it stops previousDenialReason from seeding
     * lastDenialReason again.
     */
    private var hasCompletedCheck = false
    private var failedAttempts = 0
    /**
     * Outcome of the most recent finished check, reused as the result when a later check fails.
     */
    private var lastDenialReason: DenialReason? = null
    private var cachedDenialReason: DenialReason? = null
    /**
     * Keyed by activity, so a repeat call from the same activity replaces its callback; insertion
     * order makes onActivityDestroyed hand the request to the oldest remaining caller.
     */
    private val pendingCallbacks = linkedMapOf<Activity, (CheckResult) -> Unit>()
    /**
     * Status strings already logged, so each status is reported at most once while this object
     * lives.
     */
    private val loggedOutcomes = hashSetOf<String>()
    private var requestActivity: WeakReference<Activity>? = null
    /**
     * Bumped for each new or handed-over request; listeners capture the value at start and ignore
     * results once it has moved on.
     */
    @VisibleForTesting internal var requestGeneration = 0

    /**
     * Creates the manager lazily and keeps it; a null result, when no context is available, is
     * stored as null, so the next call tries to create it again.
     */
    private fun getManager(): AgeSignalsManager? {
        val existing = manager
        if (existing != null) {
            return existing
        }
        val createdManager = createManager()
        manager = createdManager
        return createdManager
    }

    private fun createManager(): AgeSignalsManager? {
        val context = Quora.getContext() ?: return null
        return AgeSignalsManagerFactory.create(context)
    }

    /**
     * Wrapper that passes on only the denial reason and drops the failed flag.
     */
    fun checkAgeSignals(
        activity: Activity,
        previousDenialReason: DenialReason? = null,
        onResult: (DenialReason?) -> Unit
    ) {
        checkAgeSignalsWithResult(
            activity = activity,
            previousDenialReason = previousDenialReason,
            onResult = { onResult(it.denialReason) }
        )
    }

    fun checkAgeSignalsWithResult(
        activity: Activity,
        previousDenialReason: DenialReason? = null,
        onResult: (CheckResult) -> Unit
    ) {
        // Values are copied out of the lock so the cached callback and the request run without
        // holding it.
        val requestGeneration: Int
        val previousCheckComplete: Boolean
        val previousCachedDenialReason: DenialReason?
        synchronized(this) {
            previousCheckComplete = checkComplete
            previousCachedDenialReason = cachedDenialReason
            if (!previousCheckComplete) {
                // previousDenialReason only seeds state before any check has finished, so a
                // caller's remembered reason becomes the fallback if this first check fails.
                if (!hasCompletedCheck && lastDenialReason == null) {
                    lastDenialReason = previousDenialReason
                }
                pendingCallbacks[activity] = onResult
                // Another request is already running; its finishCheck will invoke this callback.
                if (checkInFlight) {
                    return
                }
                checkInFlight = true
                this.requestActivity = WeakReference(activity)
                this.requestGeneration++
            }
            requestGeneration = this.requestGeneration
        }
        // Example: after a cached MINOR result, every later call gets CheckResult(MINOR, failed =
        // false) at once.
        if (previousCheckComplete) {
            onResult(CheckResult(previousCachedDenialReason))
            return
        }

        requestAccess(activity, requestGeneration)
    }

    /**
     * Drops the destroyed activity's callback; if that activity hosted the request, the request is
     * abandoned and restarted for the oldest remaining caller, or simply cleared when none remain.
     */
    fun onActivityDestroyed(activity: Activity) {
        val activeRequestGeneration: Int?
        val activeActivity: Activity?
        synchronized(this) {
            pendingCallbacks.remove(activity)
            if (requestActivity?.get() != activity) {
                return
            }

            // Incrementing makes the abandoned request's late results be ignored by their
            // listeners.
            activeRequestGeneration = ++requestGeneration
            activeActivity = pendingCallbacks.keys.firstOrNull()
            requestActivity = null
            checkInFlight = false
            if (activeActivity != null) {
                requestActivity = WeakReference(activeActivity)
                checkInFlight = true
            }
        }
        if (activeActivity != null && activeRequestGeneration != null) {
            requestAccess(activeActivity, activeRequestGeneration)
        }
    }

    /**
     * Requests access using the activity; success goes to handleAccessResult, while failures and
     * thrown exceptions go to failCheck. Each listener first compares its captured generation with
     * the current one.
     */
    private fun requestAccess(activity: Activity, generation: Int) {
        try {
            // Without a manager the check ends as failed, reusing the last reason and caching
            // nothing, so a later call will try again.
            val manager = getManager() ?: run {
                val finalReason = synchronized(this@AgeSignalsUtil) {
                    lastDenialReason
                }
                finishCheck(finalReason, cache = false, failed = true)
                return
            }
            val request = AgeSignalsAccessRequest.builder()
                .setActivity(activity)
                .build()
            manager.requestAgeSignalsAccess(request)
                .addOnSuccessListener { result ->
                    if (generation != requestGeneration) {
                        return@addOnSuccessListener
                    }
                    try {
                        handleAccessResult(manager, result.ageSignalsStatus(), generation)
                    } catch (exception: Exception) {
                        failCheck("Error handling age signals access result", exception)
                    }
                }
                .addOnFailureListener { exception ->
                    if (generation != requestGeneration) {
                        return@addOnFailureListener
                    }
                    failCheck("Failure requesting age signals access", exception)
                }
        } catch (exception: Exception) {
            failCheck("Error requesting age signals access", exception)
        }
    }

    /**
     * Maps the access status to an outcome. Only a verification requirement denies here; the
     * shared status defers to checkSharedAgeRange, which caches, and not-shared is cached as
     * allowed. Any other value, including null, allows access for this round without caching.
     */
    @VisibleForTesting
    internal fun handleAccessResult(
        manager: AgeSignalsManager,
        ageSignalsStatus: Int?,
        generation: Int
    ) {
        when (ageSignalsStatus) {
            1 -> {
                // Age range is shared, so fetch it.
                checkSharedAgeRange(manager, generation)
            }
            3 -> {
                // Verification is required before access is granted.
                logAccessOutcome(ageSignalsStatus, allowed = false)
                finishCheck(
                    finalDenialReason = DenialReason.VERIFICATION_REQUIRED,
                    cache = false
                )
            }
            2 -> {
                // Age range is not shared; the result is cached.
                logAccessOutcome(ageSignalsStatus, allowed = true)
                finishCheck(
                    finalDenialReason = null,
                    cache = true
                )
            }
            else -> {
                logAccessOutcome(ageSignalsStatus, allowed = true)
                finishCheck(null, cache = false)
            }
        }
    }

    /**
     * Fetches the age range and caches the outcome, denying with MINOR when shouldAllowAccess
     * rejects the bounds.
     */
    private fun checkSharedAgeRange(manager: AgeSignalsManager, generation: Int) {
        try {
            val request = AgeSignalsRequest.builder().build()
            manager.checkAgeSignals(request)
                .addOnSuccessListener { result ->
                    if (generation != requestGeneration) {
                        return@addOnSuccessListener
                    }
                    try {
                        logCheckResult(result)
                        val allowed = shouldAllowAccess(result.ageLower(), result.ageUpper())
                        val denialReason = if (allowed) {
                            null
                        } else {
                            DenialReason.MINOR
                        }
                        finishCheck(
                            finalDenialReason = denialReason,
                            cache = true
                        )
                    } catch (exception: Exception) {
                        failCheck("Error handling age signals result", exception)
                    }
                }
                .addOnFailureListener { exception ->
                    if (generation != requestGeneration) {
                        return@addOnFailureListener
                    }
                    failCheck("Failure checking age signals", exception)
                }
        } catch (exception: Exception) {
            failCheck("Error checking age signals", exception)
        }
    }

    /**
     * Logs the error, then in finally always finishes the check, so waiting callbacks are released
     * even if logging throws.
     */
    @VisibleForTesting
    internal fun failCheck(message: String, exception: Exception) {
        try {
            logCheckError(exception)
            QLog.e(TAG, message, exception)
        } finally {
            val shouldCache: Boolean
            val finalReason: DenialReason?
            synchronized(this@AgeSignalsUtil) {
                // Example: the third failure leaves failedAttempts at 3, and further failures keep
                // it there.
                failedAttempts = (failedAttempts + 1).coerceAtMost(MAX_FAILED_ATTEMPTS)
                // Caching happens only while no earlier denial is remembered, and then only on a
                // terminal error or once the cap is reached; with a remembered denial, later calls
                // keep retrying.
                shouldCache = lastDenialReason == null &&
                    (isTerminalError(exception) || failedAttempts >= MAX_FAILED_ATTEMPTS)
                finalReason = lastDenialReason
            }
            finishCheck(finalReason, cache = shouldCache, failed = true)
        }
    }

    /**
     * Resets in-flight state, records the outcome, and takes and clears the callbacks under the
     * lock. It then runs them outside the lock, so a callback that starts a new check finds an
     * empty queue and no request in flight.
     */
    private fun finishCheck(
        finalDenialReason: DenialReason?,
        cache: Boolean,
        failed: Boolean = false
    ) {
        val callbacks: List<(CheckResult) -> Unit>
        synchronized(this@AgeSignalsUtil) {
            checkInFlight = false
            requestActivity = null
            lastDenialReason = finalDenialReason
            hasCompletedCheck = true
            if (cache) {
                checkComplete = true
                cachedDenialReason = finalDenialReason
            }
            callbacks = pendingCallbacks.values.toList()
            pendingCallbacks.clear()
        }
        val result = CheckResult(finalDenialReason, failed)
        callbacks.forEach { it(result) }
    }

    fun shouldAllowAccess(ageLower: Int?, ageUpper: Int?): Boolean {
        // Deny ranges that end or start under 18; a missing lower bound is allowed.
        if (ageUpper != null && ageUpper < MIN_ADULT_AGE) {
            return false
        }

        // Examples: (16, 17) is denied by the upper bound and (13, null) by the lower bound, while
        // (null, 20) and (18, 20) are allowed.
        return ageLower == null || ageLower >= MIN_ADULT_AGE
    }

    /**
     * Exceptions other than AgeSignalsException count as not terminal, and every code not listed
     * below counts as terminal.
     */
    internal fun isTerminalError(exception: Exception): Boolean {
        val ageSignalsException = exception as? AgeSignalsException ?: return false
        // Internal, transient, service-binding and network errors may succeed on retry.
        return when (ageSignalsException.errorCode) {
            -100, -8, -5, -3 -> false
            else -> true
        }
    }

    /**
     * Status names used as log keys in logOutcome.
     */
    internal fun accessStatusName(ageSignalsStatus: Int?): String {
        return when (ageSignalsStatus) {
            null -> "access_missing"
            1 -> "shared"
            2 -> "not_shared"
            3 -> "verification_required"
            0 -> "access_unspecified"
            else -> "access_unrecognized"
        }
    }

    /**
     * Mirrors shouldAllowAccess for logging, but coarser: (null, 20) is allowed yet logged as
     * shared_age_unknown.
     */
    internal fun sharedStatusName(ageLower: Int?, ageUpper: Int?): String {
        return when {
            ageUpper != null && ageUpper < MIN_ADULT_AGE -> "shared_minor"
            ageLower != null && ageLower >= MIN_ADULT_AGE -> "shared_adult"
            else -> "shared_age_unknown"
        }
    }

    /**
     * Exceptions that are not AgeSignalsException are logged as client_exception.
     */
    internal fun errorName(exception: Exception): String {
        val ageSignalsException = exception as? AgeSignalsException
            ?: return "client_exception"

        return when (ageSignalsException.errorCode) {
            -1 -> "api_not_available"
            -2 -> "play_store_not_found"
            -3 -> "network_error"
            -6 -> "play_store_version_outdated"
            -4 -> "play_services_not_found"
            -7 -> "play_services_version_outdated"
            -8 -> "client_transient_error"
            -9 -> "app_not_owned"
            -100 -> "internal_error"
            -5 -> "cannot_bind_to_service"
            -10 -> "sdk_version_outdated"
            else -> "unrecognized_error"
        }
    }

    private fun logAccessOutcome(ageSignalsStatus: Int?, allowed: Boolean) {
        val extraInfo = QJSONObject().apply {
            put("allowed", allowed)
        }
        logOutcome(
            status = accessStatusName(ageSignalsStatus),
            extraInfo = extraInfo
        )
    }

    /**
     * Logs the shared outcome using the same bounds check that decides access.
     */
    @VisibleForTesting
    internal fun logCheckResult(result: AgeSignalsResult) {
        val extraInfo = QJSONObject().apply {
            put("allowed", shouldAllowAccess(result.ageLower(), result.ageUpper()))
        }
        logOutcome(
            status = sharedStatusName(result.ageLower(), result.ageUpper()),
            extraInfo = extraInfo
        )
    }

    /**
     * allowed reflects the outcome failCheck is about to report, since lastDenialReason is read
     * before finishCheck stores it again unchanged.
     */
    private fun logCheckError(exception: Exception) {
        val extraInfo = QJSONObject().apply {
            val allowed = synchronized(this@AgeSignalsUtil) {
                lastDenialReason == null
            }
            put("allowed", allowed)
            (exception as? AgeSignalsException)?.let {
                put("error_code", it.errorCode)
            }
        }
        logOutcome(
            status = errorName(exception),
            extraInfo = extraInfo
        )
    }

    /**
     * Synchronized so the check-and-add on loggedOutcomes and the log call happen together; a
     * status already logged is skipped even if its extra info differs.
     */
    @Synchronized
    private fun logOutcome(status: String, extraInfo: QJSONObject) {
        if (!loggedOutcomes.add(status)) {
            return
        }

        val requestInfo = QJSONObject().apply {
            put("status", status)
            put("extra_info", extraInfo)
        }
        QLogTools.log(API.LOG_AGE_SIGNALS_CHECK, requestInfo)
    }
}
