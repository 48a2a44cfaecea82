/*
 * Wraps ProductMonitor.logProductMonitor with one static method per data point, each fixing the
 * metric and building its payload. The URL-based web view and restore events go through
 * logWithURL, which marks them as coming from a web view, so they are queued with the cookie logs
 * instead of being sent through the API controller. The API error and pull-to-refresh events take
 * the other path, where both metrics are queued for later delivery when NetworkMonitor reports no
 * connection.
 */
package com.caldavia.android.logging.product_monitor;

import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QUtil;

// Simple class just to encapsulate ProductMonitor data points.
public class PmHelper {
    final static String TAG = QUtil.makeTagName(PmHelper.class);

    public static void logApiError() {
        ProductMonitor.logProductMonitor(ProductMonitor.Metric.API_ERROR);
    }

    public static void logWebViewPageReady(String url) {
        logWithURL(ProductMonitor.Metric.WEB_VIEW_PAGE_READY, url);
    }

    public static void logWebViewPageReadyTimeout(String url) {
        logWithURL(ProductMonitor.Metric.WEB_VIEW_PAGE_READY_TIMEOUT, url);
    }

    public static void logWebViewDidFinishLoad(String url) {
        logWithURL(ProductMonitor.Metric.WEB_VIEW_DID_FINISH_LOAD, url);
    }

    public static void logWebViewDidFailLoadWithError(String url) {
        logWithURL(ProductMonitor.Metric.WEB_VIEW_DID_FAIL_LOAD_WITH_ERROR, url);
    }

    public static void logRestoreNavStack(String url) {
        logWithURL(ProductMonitor.Metric.RESTORE_NAV_STACK, url);
    }

    public static void logRestoreActionView(String url) {
        logWithURL(ProductMonitor.Metric.RESTORE_ACTION_VIEW, url);
    }

    /**
     * The success flag becomes the split "true" or "false" because splits take only strings; the
     * event time and duration go in extra info as numbers.
     */
    public static void logPullToRefreshFinish(boolean success, long refresh_duration) {
        ProductMonitor.AdditionalSplits additionalSplits = new ProductMonitor.AdditionalSplits();
        additionalSplits.put("success", Boolean.toString(success));

        QJSONObject extraInfo = new QJSONObject();
        extraInfo.put("event_time", System.currentTimeMillis());
        extraInfo.put("refresh_duration", refresh_duration);

        ProductMonitor.logProductMonitor(ProductMonitor.Metric.PULL_TO_REFRESH, additionalSplits, extraInfo, false);
    }

    private static void logWithURL(ProductMonitor.Metric metric, String url) {
        QJSONObject extraInfo = new QJSONObject();
        // A null url still yields an empty extra-info object, so extra_info is sent either way.
        if (url != null) {
            extraInfo.put("url", url);
        }
        ProductMonitor.logProductMonitor(metric, null, extraInfo, true);
    }

}
