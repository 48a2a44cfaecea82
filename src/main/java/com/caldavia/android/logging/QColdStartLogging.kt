/*
 * Times app cold start, activity creation and the first web view request, then attaches those
 * timings to the first page's web_view_page_ready measurement. A single eagerly created instance
 * holds the timers inherited from QPerformanceLoggerBase, and all access goes through companion
 * functions.
 */
package com.caldavia.android.logging

import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONException
import org.json.JSONObject

internal class QColdStartLogging private constructor() : QPerformanceLoggerBase(){
  /**
   * The controller whose request came first; only that controller receives the cold start data.
   */
  private var firstPageToLoad: QWebViewController? = null
  private var intentAction: String? = null

  companion object {
    private var instance = QColdStartLogging()
    val TAG = QUtil.makeTagName(QColdStartLogging::class.java)

    private const val COLD_START_TO_WEB_VIEW_KEY = "cold_start_to_first_web_view"
    private const val SYSTEM_COLD_START = "system_cold_start"

    private const val INTENT_ACTION: String = "intent_action"

    fun recordAppStart() {
      instance.setStartForKey(COLD_START_TO_WEB_VIEW_KEY)
      instance.setStartForKey(SYSTEM_COLD_START)
    }

    fun discardAppStart() {
      instance.discardTimer(COLD_START_TO_WEB_VIEW_KEY)
      instance.discardTimer(SYSTEM_COLD_START)
    }

    /**
     * Ends the system timer only if its key is in timers; otherwise the call does nothing.
     */
    fun recordAppStarted() {
      if (instance.timers.containsKey(SYSTEM_COLD_START)) {
        instance.setEndForKey(SYSTEM_COLD_START)
      }
    }

    /**
     * The timer key is the tag name of the activity's class. Start and end must therefore be
     * called with instances of the same class, and overlapping creations of one class share one
     * key.
     */
    fun recordActivityCreationStart(activity: Any) {
      instance.setStartForKey(QUtil.makeTagName(activity.javaClass))
    }

    fun recordActivityCreationEnd(activity: Any) {
      instance.setEndForKey(QUtil.makeTagName(activity.javaClass))
    }

    /**
     * Only the first non-null controller is kept. A null argument leaves firstPageToLoad null so a
     * later call can still claim it, and this ends the cold-start-to-web-view timer at most once.
     */
    fun recordFirstWebviewRequestMade(loadingPage: QWebViewController?) {
      if (instance.firstPageToLoad == null) {
        instance.firstPageToLoad = loadingPage
        if (instance.timers.containsKey(COLD_START_TO_WEB_VIEW_KEY)) {
          instance.setEndForKey(COLD_START_TO_WEB_VIEW_KEY)
        }
      }
    }

    fun setIntentAction(action: String?){
      if(instance.shouldRecord()){
        instance.intentAction = action
      }
    }

    /**
     * Returns the timers and intent action only for the first page; while firstPageToLoad is still
     * null, a null requestingPage also matches. A timer with a null duration is left out because
     * org.json drops null puts, and a JSON error still returns the partly filled object.
     */
    private fun getRecordedData(requestingPage: QWebViewController?): JSONObject? {
      if (requestingPage == instance.firstPageToLoad) {
        val coldStartData = JSONObject()
        val timers = instance.timers
        try {
          for (key in timers.keys) {
            val timer = timers[key]
            coldStartData.put(key, timer?.duration)
          }

          if(instance.intentAction != null){
            coldStartData.put(INTENT_ACTION, instance.intentAction)
          }
        } catch (e: JSONException) {
          QLog.e(TAG, "Error putting values into JSON")
        }

        return coldStartData
      }

      return null
    }

    @Throws(JSONException::class)
    fun populateWithColdStartData(dataMap: QJSONObject, requestingPage: QWebViewController?) {
      if (!containsWebViewPageReady(dataMap)) {
        return
      }

      val recordedData = getRecordedData(requestingPage);
      // Skips only an empty result; a null result from a page that is not the first is still
      // passed on to populateWithPerfData.
      if (recordedData == null || recordedData.length() != 0) {
        instance.populateWithPerfData(dataMap as JSONObject, recordedData)
      }
    }

    /**
     * Only measurements named web_view_page_ready receive cold start data, and any JSONException
     * from reading the entry propagates to the caller.
     */
    @Throws(JSONException::class)
    private fun containsWebViewPageReady(dataMap: QJSONObject): Boolean {
      return "web_view_page_ready" == dataMap.getString("measurement")
    }

    fun isFirstPageToLoad(webViewController: QWebViewController?) : Boolean {
      return instance.firstPageToLoad == webViewController;
    }
  }

}
