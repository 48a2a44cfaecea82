package com.caldavia.android.logging

import com.caldavia.android.experiments.QSettings
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.Reachability
import java.util.UUID

/**
 * This is used for tracking user drop off on various pages of the app.
 * Every sequence gets its own scoped id.
 * The sequence is driven through the following calls:
 *  - startDirectHomeSequence()
 *  - recordDirectHomeEvent()
 *    - only after startDirectHomeSequence() is called
 *  - confirmAndRecordDirectHomeEvent()
 *    - same requirements as recordDirectHomeEvent()
 *    - confirms the currently active sequence and logs its pending events
 *    - only will actually log if the sequence was confirmed
 *  - discardDirectHomeSequence()
 *    - discards the active sequence if it wasn't confirmed
 * Events are only sent when QSettings.LOG_APP_PERF_EVENT is enabled.
 */
class QDropOffLogger(private val sequenceName: String) {

  companion object {
    const val SYSTEM_COLD_START = "system_cold_start"
    const val FIRST_REQUEST = "quora_cold_start"
    const val APP_START = "app_start"
    const val UNRESPONSIVE = "render_process_unresponsive"
    const val USER_LEAVE = "user_leave"
    const val APP_LOW_MEMORY = "app_low_memory"
    const val APP_LOSE_NETWORK = "app_loses_network"

    var directHomeInstance: QDropOffLogger? = null

    /**
     * Start the sequence. Should be called before any events are logged.
     * Events recorded before the sequence is confirmed are kept pending
     * and only sent once it is confirmed (see confirmDirectHomeSequence).
     */
    fun startDirectHomeSequence() {
      // Replaces any previous instance. The constructor logs APP_START as pending and registers
      // for LOG_PERF_EVENT messages.
      directHomeInstance = QDropOffLogger("direct_home")
    }

    /**
     * Clear the most-recently initialized sequence, unless it was already confirmed
     */
    fun discardDirectHomeSequence() {
      directHomeInstance?.let {
        // a confirmed sequence is kept
        if (!it.isConfirmed) {
          it.discardSequence()
          directHomeInstance = null
        }
      }
    }

    fun shouldLog(): Boolean = QSettings.LOG_APP_PERF_EVENT.isEnabled()

    /**
     * Confirm the active sequence and log an event.
     * Does nothing if there is no active sequence; if logging is disabled,
     * the sequence is discarded instead.
     */
    fun confirmAndRecordDirectHomeEvent(event: String) {
      directHomeInstance?.let {
        if (shouldLog()) {
          // Confirm first so the pending events are sent and the event below is logged at once
          // instead of buffered.
          directHomeInstance?.confirmDirectHomeSequence()
          recordDirectHomeEvent(event)
        } else {
          // Prevent both the sequence and the event from being recorded
          discardDirectHomeSequence()
        }
      }
    }

    /**
     * Log a critical step in the home sequence.
     */
    fun recordDirectHomeEvent(event: String) {
      // a null instance or duplicate event is silently dropped
      if (directHomeInstance?.shouldRecord(event) == true) {
        directHomeInstance?.recordEvent(event)
      }
    }
  }

  private val sequenceId = UUID.randomUUID().toString()
  private val loggedEvent = HashSet<String>()
  private var appStartTime: Long = System.currentTimeMillis()
  private val pendingEvents = ArrayList<QJSONObject>()
  private val TAG = QUtil.makeTagName(QDropOffLogger::class.java)
  private var isConfirmed = false
  private var url: String? = null

  private fun logEvent(eventName: String, offset: Long, timestamp: Long, windowId: String?) {
    if (!shouldRecord(eventName)) {
      return
    }
    // The event is marked before it is sent, so a still-pending event also blocks duplicates.
    loggedEvent.add(eventName)
    val json = QJSONObject()
    json.put("sequence_id", sequenceId)
    json.put("sequence_name", sequenceName)
    json.put("event_name", eventName)
    json.put("time_since_sequence_start_ms", offset)
    json.put("timestamp_ms", timestamp)
    json.put("reachable", Reachability.isReachable())
    json.put("reachable_wifi", Reachability.isReachableWifi())
    json.put("reachable_wwan", Reachability.isReachableWWan())
    windowId?.let { json.put("window_id", it) }
    // Until confirmation, events are buffered. pendingEvents is never cleared; the isConfirmed
    // check in confirmDirectHomeSequence keeps them from being sent twice.
    if (isConfirmed) {
      logPerfData(json)
    } else {
      pendingEvents.add(json)
    }
  }

  init {
    // This runs before callback is initialized. Every property logEvent reads is declared above,
    // so this order must hold.
    logEvent(APP_START, 0, appStartTime, null)
  }

  fun recordEvent(event: String) {
    val timestamp = System.currentTimeMillis()
    // This is the offset from sequence creation, e.g. created at 1000 and now 1350 gives 350 ms.
    logEvent(event, timestamp - appStartTime, timestamp, null)
  }

  fun shouldRecord(event: String) : Boolean {
    // no duplicate events
    return !loggedEvent.contains(event)
  }

  fun confirmDirectHomeSequence() {
    if (!isConfirmed) {
      isConfirmed = true
      for (json in pendingEvents) {
        logPerfData(json)
      }
    }
  }

  fun discardSequence() {
    // This only unregisters the message callback; pending events are not sent.
    QMessageBroadcaster.remove(MessageDict.LOG_PERF_EVENT, callback)
  }

  private val callback = IMessageHandlerCallback { data, qwvc ->
    val dataJson = data.optJSONObject("data")
    if (dataJson != null) {
      val eventName = dataJson.optString("name")
      if (shouldRecord(eventName)) {
        // An event of this type hasn't been recorded yet
        if (url == null) {
          url = qwvc.url
        } else if (!url.equals(qwvc.url)) {
          // this page's event won't be recorded
          return@IMessageHandlerCallback
        }
        // A missing timestampMs reads as 0, making the offset negative. A missing windowId is sent
        // as an empty string.
        val timestamp = dataJson.optLong("timestampMs")
        val windowId = dataJson.optString("windowId")
        logEvent(eventName, timestamp - appStartTime, timestamp, windowId)
      }
    }
  }

  /**
   * This must stay after the callback property. Initializers and init blocks run in declaration
   * order, so registering earlier would pass an uninitialized callback.
   */
  init {
    QMessageBroadcaster.register(MessageDict.LOG_PERF_EVENT, callback)
  }

  private fun logPerfData(data: QJSONObject) {
    QLog.i(TAG, "logPerfData: $data")
    val json = QJSONObject()
    json.put("data", data)
    QLogTools.log(API.LOG_APP_PERF_EVENT, json, true)
  }
}
