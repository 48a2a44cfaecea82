/*
 * Holds string constants used as keys for stored configuration and session values, such as theme,
 * language, experiment mapping and last-session counters.
 */
package com.caldavia.android.util

/**
 * QKeys
 *
 * Static keys for various configuration values.
 *
 */
object QKeys {

    const val CACHED_HTML_KEY = "cachedHtml"
    const val EXPERIMENT_MAPPING_KEY = "experimentToVariantMapping"
    const val EXPERIMENT_VARIANT_TIMESTAMP = "experimentVariantTimestamp"
    const val THEME = "theme"
    const val USE_DEVICE_THEME = "useDeviceTheme"
    const val DEVICE_THEME = "deviceTheme"
    const val SUBDOMAIN = "subdomain"
    const val LANGUAGE = "language"
    /**
     * The string values, not the constant names, are the keys. Changing a value changes which
     * stored entry is read or written.
     */
    const val REVISION_LAST_LOADED = "revisionLastLoaded"
    const val LAST_KNOWN_TASK_ID = "lastKnownTaskId"
    const val LAST_SESSION_DURATION = "lastSessionDuration"
    const val LAST_SESSION_RELOAD_ATTEMPTS = "lastSessionReloadAttempts"
    const val LAST_SESSION_EXIT_ON_ERROR_PAGE = "lastSessionExitOnErrorPage"
    const val LAST_SESSION_VISITED_PAGE_COUNT = "lastSessionVisitedPageCount"
    const val LAST_SESSION_ERROR_PAGE_COUNT = "lastSessionErrorPageCount"
    const val LAST_CHARGING_STATE = "lastChargingState"

}
