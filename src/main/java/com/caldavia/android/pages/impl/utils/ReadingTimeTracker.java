/*
 * Measures how long a feed modal stays visible, split into time on the modal and time after
 * clicking through from it, and logs each session through AtLeastOnceLogger. All state is static.
 * A session is active while curModalData is non-null. startLogging opens the session in
 * FEED_MODAL, click-through and return swap states by stopping one timer and starting the next,
 * and onModalClosed logs and resets. Backgrounding stops the timer and saves the session to the
 * key-value store. Foregrounding restarts the timer and deletes that copy. A copy still on disk is
 * logged when the first activity starts.
 */
package com.caldavia.android.pages.impl.utils;

import com.caldavia.android.logging.AtLeastOnceLogger;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadingTimeTracker {
    private static final String TAG = QUtil.makeTagName(ReadingTimeTracker.class);
    private static final String MODAL_SESSION_KEY = "modalSession";

    static final int NOT_OPEN = 0;
    static final int FEED_MODAL = 1;
    static final int CLICK_THROUGH = 2;

    /**
     * reset() leaves this alone, so it keeps the last subdomain until the next startLogging.
     */
    private static String curModalSubdomain = "www"; //default
    private static String curModalData;

    @MODAL_STATE
    private static int modalState = NOT_OPEN;
    /**
     * -1 means no view interval is running.
     */
    private static long curViewStartMs;
    private static long clickThroughTotalViewTimeMs;
    private static long feedModalTotalViewTimeMs;
    private static long modalInitialOpenMs;

    private static boolean isFirstActivity = true;

    private static void reset() {
        modalState = NOT_OPEN;
        curViewStartMs = -1;
        clickThroughTotalViewTimeMs = 0;
        feedModalTotalViewTimeMs = 0;
        modalInitialOpenMs = -1;
        curModalData = null;
    }

    public static void startLogging(String modalData, String subdomain) {
        if (modalData == null || modalData.length() == 0) {
            return;
        }

        // A second start during a session is rejected, so the first session's data and totals stay
        // intact.
        if (isInLoggingSession()) {
            QLog.w(TAG, "Modal Logging Error", new Exception("Tried to log modal open while modal is already open"));
            return;
        }

        modalState = FEED_MODAL;
        modalInitialOpenMs = System.currentTimeMillis();
        curModalData = modalData;
        curModalSubdomain = subdomain;

        startTimer();
    }

    public static void onModalClosed() {
        if (isInLoggingSession()) {
            stopTimer();
            // Stopping first makes the final interval count toward the logged totals.
            enqueLog(serializeModalSession());
            clearSessionOnDisk();
            reset();
        }
    }

    public static void onModalReturn() {
        if (modalState == CLICK_THROUGH) {
            stopTimer();

            modalState = FEED_MODAL;
            startTimer();
        }
    }

    public static void onModalClickThrough() {
        if (modalState == FEED_MODAL) {
            stopTimer();

            modalState = CLICK_THROUGH;
            startTimer();
        }
    }

    private static void stopTimer() {
        // Example: a start at 1000 and a stop at 4500 add 3500 ms to the current state's total; a
        // second stop with no restart adds 0 because the start was reset to -1.
        long elapsedMs = curViewStartMs == -1 ? 0 : System.currentTimeMillis() - curViewStartMs;
        switch (modalState) {
            case FEED_MODAL:
                feedModalTotalViewTimeMs += elapsedMs;
                break;
            case CLICK_THROUGH:
                // In NOT_OPEN no case matches, so the elapsed time is dropped.
                clickThroughTotalViewTimeMs += elapsedMs;
        }
        curViewStartMs = -1;
    }

    private static void startTimer() {
        curViewStartMs = System.currentTimeMillis();
    }

    public static void onAppBackgrounded() {
        if (isInLoggingSession()) {
            stopTimer();
            saveSessionToDisk();
        }
    }

    public static void onAppForegrounded() {
        if (isInLoggingSession()) {
            startTimer();
            clearSessionOnDisk();
        }
    }

    public static void onActivityStarted() {
        // Only the first call in the process reads the store. A session saved on backgrounding
        // that no later foreground cleared is logged here once.
        if (isFirstActivity) {
            JSONObject modalSession = getSessionFromDisk();
            if (modalSession != null) {
                enqueLog(modalSession);
            }
            isFirstActivity = false;
        }
    }

    private static void saveSessionToDisk() {
        QKeyValueStore.setJSONObject(MODAL_SESSION_KEY, serializeModalSession());
    }

    private static void clearSessionOnDisk() {
        QKeyValueStore.remove(MODAL_SESSION_KEY);
    }

    private static JSONObject getSessionFromDisk() {
        JSONObject modalSessionJson = QKeyValueStore.getJSONObject(MODAL_SESSION_KEY);

        // The stored copy is removed as soon as it is read, so the same session is not queued
        // twice.
        if (modalSessionJson != null) {
            clearSessionOnDisk();
        }

        return modalSessionJson;
    }
    
    private static void enqueLog(JSONObject logJson) {
        try {
            logJson.put("action", "log_reading_time");
            AtLeastOnceLogger.enqueueForApiCall(logJson);
        } catch (JSONException e) {
            QLog.e(TAG, e.getMessage(), e);
        }
    }

    private static JSONObject serializeModalSession() {
        try {
            JSONObject modalSession = new JSONObject();

            modalSession.put("passed_data", curModalData);
            modalSession.put("modal_visible_time", feedModalTotalViewTimeMs);
            modalSession.put("click_through_visible_time", clickThroughTotalViewTimeMs);
            modalSession.put("open_timestamp", modalInitialOpenMs);
            // The close time is taken when the session is serialized, so a session saved on
            // backgrounding records the background moment as its close.
            modalSession.put("close_timestamp", System.currentTimeMillis());
            modalSession.put("subdomain", curModalSubdomain);

            return modalSession;
        } catch (JSONException e) {
            QLog.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    private static boolean isInLoggingSession() {
        return curModalData != null;
    }

    // Modal states: NOT_OPEN, FEED_MODAL, CLICK_THROUGH
    @interface MODAL_STATE {}
}
