/*
 * Times the app's cold start: from recordAppStart until the first web view request, plus the
 * creation time of each activity, keyed by its class tag. The timers come from the base class. A
 * lazily created singleton holds the timers, the first controller that made a request, and the
 * launch intent action. When a "web_view_page_ready" measurement arrives for that first
 * controller, populateWithColdStartData adds the durations and the intent action to it. Other
 * controllers and other measurements get nothing.
 */
package com.caldavia.android.logging;

import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record cold start events during the lifecycle of the app
 * from launch until the first Web View Page ready is sent back.
 * Mostly the time that we spend initializing
 */
public class ColdStartLogging extends QPerformanceLoggerBase {

    static final String TAG = QUtil.makeTagName(ColdStartLogging.class);

    private static final String COLD_START_TO_WEB_VIEW_KEY = "cold_start_to_first_web_view";
    private static final String INTENT_ACTION = "intent_action";

    private static ColdStartLogging instance;
    private QWebViewController firstPageToLoad;
    private String intentAction;

    /**
     * Created on first use. Every static entry point goes through here, so all of them share one
     * set of timers.
     */
    private static ColdStartLogging getInstance() {
        if (instance == null) {
            instance = new ColdStartLogging();
        }
        return instance;
    }

    public static void recordAppStart() {
        getInstance().setStartForKey(COLD_START_TO_WEB_VIEW_KEY);
    }

    public static void recordActivityCreationStart(Object activityClass) {
        // The key is the tag of the runtime class of the object passed, so a start and an end for
        // the same activity type share one timer.
        getInstance().setStartForKey(QUtil.makeTagName(activityClass.getClass()));
    }

    public static void recordActivityCreationEnd(Object activityClass) {
        getInstance().setEndForKey(QUtil.makeTagName(activityClass.getClass()));
    }

    public static void recordFirstWebviewRequestMade(QWebViewController controller) {
        ColdStartLogging instance = getInstance();
        // Only the first controller is kept, and the cold-start timer ends once. Later calls have
        // no effect.
        if (instance.firstPageToLoad == null) {
            instance.firstPageToLoad = controller;
            instance.setEndForKey(COLD_START_TO_WEB_VIEW_KEY);
        }
    }

    public static void setIntentAction(String action) {
        ColdStartLogging instance = getInstance();
        // The intent action is stored only while shouldRecord() allows it.
        if (instance.shouldRecord()) {
            instance.intentAction = action;
        }
    }

    private static JSONObject getRecordedData(QWebViewController controller) {
        ColdStartLogging instance = getInstance();
        // If no request has been recorded, firstPageToLoad is null, the equals check fails and
        // null is returned.
        if (controller.equals(getInstance().firstPageToLoad)) {
            JSONObject timerObject = new JSONObject();
            HashMap<String, QPerformanceLoggerBase.Timer> timers = instance.timers;
            try {
                for (String key : timers.keySet()) {
                    // Each timer adds its duration under its own key, for example
                    // "cold_start_to_first_web_view" mapped to that timer's duration.
                    timerObject.put(key, timers.get(key).duration);
                }
                String intentAction = instance.intentAction;
                if (intentAction != null) {
                    timerObject.put(INTENT_ACTION, intentAction);
                }
            } catch (JSONException e) {
                QLog.e(TAG, "Error putting values into JSON");
            }
            return timerObject;
        }
        return null;
    }

    static void populateWithColdStartData(QJSONObject qjo, QWebViewController controller) throws JSONException {
        // getString throws JSONException when there is no "measurement" key, and the exception
        // passes to the caller.
        if (!containsWebViewPageReady(qjo)) return;
        JSONObject recordedData = getRecordedData(controller);

        // An empty result adds nothing, so a measurement from another controller is left as it is.
        if (recordedData != null && recordedData.length() != 0) {
            getInstance().populateWithPerfData(qjo, recordedData);
        }
    }

    private static boolean containsWebViewPageReady(QJSONObject qjo) throws JSONException {
        return "web_view_page_ready".equals(qjo.getString("measurement"));
    }
}
