package com.caldavia.android.logging

import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import org.json.JSONArray

/**
 * Helper to observe & report WebView & server errors.
 */
object QErrorPageLogger {
  /**
   * These counters cover the current process only. saveSessionData persists them and the next
   * launch reports them.
   */
  private var reloadAttempts = 0
  private var errorPageCount = 0

  private var appStartTime = 0L
  private var lastSessionDataReported = false
  private var visitedPageCount = 0
  private var showingErrorPage = false

  /**
   * Records the app start time.
   */
  fun init() {
    appStartTime = System.currentTimeMillis()
  }

  /**
   * Counts loaded pages and reports previous session data to the API for the first call.
   */
  fun onPageShow() {
    visitedPageCount++
    if (!lastSessionDataReported) {
      logDataToApi()
      lastSessionDataReported = true
    }
  }

  /**
   * Saves session error data to QKeyValueStore.
   */
  fun saveSessionData() {
    QKeyValueStore.setBoolean("lastSessionExitOnErrorPage", showingErrorPage)
    QKeyValueStore.setInteger("lastSessionErrorPageCount", errorPageCount)
    QKeyValueStore.setInteger("lastSessionVisitedPageCount", visitedPageCount)
    QKeyValueStore.setInteger("lastSessionReloadAttempts", reloadAttempts)
    QKeyValueStore.setLong(
        "lastSessionDuration", System.currentTimeMillis() - appStartTime)
  }

  /**
   * Reports a page error as a mobile app error and writes it to the log.
   */
  fun sendPageError(url: String? = "",
      errorDomain: String? = "",
      errorState: String? = "",
      description: String? = "",
      errorCode: Int? = -1) {
    val json = QJSONObject()
    // A null errorDomain or errorState is formatted as the text "null".
    json.put("title", "Android App Error - %s".format(errorDomain))
    json.put("reason", "WebView state - %s".format(errorState))
    json.put("description", description)
    json.put("url", url) // url may not be the latest url of the session
    json.put("http_error_code", errorCode)

    val jsonArray = JSONArray().put(json)
    QLogTools.logMobileAppErrors(jsonArray)
    val log = "PageError - %s\n URL: %s \n %s\n %s".format(errorDomain,
        url,
        description,
        errorState)
    QLog.e("QChargingStatusWorker", log)
  }

  /**
   * Sends session error data to the API to help debugging.
   */
  private fun logDataToApi() {
    val json = QJSONObject()
    // The defaults cover a first launch, when no previous session was saved.
    json.put("exit_on_error_page",
        QKeyValueStore.getBoolean("lastSessionExitOnErrorPage") ?: false)
    json.put("error_page_count",
        QKeyValueStore.getInteger("lastSessionErrorPageCount") ?: 0)
    json.put("visited_page_count",
        QKeyValueStore.getInteger("lastSessionVisitedPageCount") ?: 0)
    json.put("reload_attempts",
        QKeyValueStore.getInteger("lastSessionReloadAttempts") ?: 0)
    json.put("duration", QKeyValueStore.getLong("lastSessionDuration") ?: 0L)

    QLogTools.log(API.LOG_APP_SESSION_ERROR_INFO, json)
  }

  fun logReloadAttempted() {
    reloadAttempts++
  }

  fun markErrorPageHidden() {
    showingErrorPage = false
  }

  fun recordPageError(showingErrorPage: Boolean) {
    // Every error is counted, while showingErrorPage holds only the latest state.
    errorPageCount++
    this.showingErrorPage = showingErrorPage
  }
}
