package com.caldavia.android.logging.product_monitor;

import com.caldavia.android.logging.ApiLogs;
import com.caldavia.android.logging.AtLeastOnceLogger;
import com.caldavia.android.model.QCookies;
import com.caldavia.android.networking.NetworkMonitor;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QUtil;

import java.util.HashMap;

/**
 * Sends ProductMonitor logs with a metric, optional additional splits and optional extra info.
 * <p/>
 * ProductMonitor also works from webViews -- in those cases, logs will queue and send on the next cookie step
 *
 */
public class ProductMonitor {
    final static String TAG = QUtil.makeTagName(ProductMonitor.class);
    /**
     * Handler type that tags logs queued in cookies from web views.
     */
    static final String COOKIE_MESSAGE_HANDLER_TYPE = "mpm";

    public static class AdditionalSplits extends HashMap<String, String> {
    }

    /**
     * additional_splits:
     * (optional, can be null or empty) Add more splits that descript ProductMonitor data
     * for example, let us say "failure reason": "network failure"
     * Only string is accepted! But the string can be a converted JSON over.
     * <p/>
     * extraInfo:
     * (optional, can be null or empty) Add more detailed info
     * for example, extra_info: {
	 *     "asset_downloads": ["asset 1", "asset 2", "asset 3"]
     * }
     */
    public enum Metric {
        ANDROID_TEST("android_test"),
        API_ERROR("api_error"),
        MOBILE_SESSIONS("mobile_sessions"),
        NETWORK_STATUS("network_status"),
        PAGE_VISITS("page_visits"),
        PULL_TO_REFRESH("pull_to_refresh"),
        RESTORE_ACTION_VIEW("mobile_app_restore_action_view"),
        RESTORE_NAV_STACK("mobile_app_restore_nav_stack"),
        WEB_VIEW_PAGE_READY("web_view_page_ready"),
        WEB_VIEW_PAGE_READY_TIMEOUT("web_view_page_ready_timeout"),
        WEB_VIEW_DID_FINISH_LOAD("web_view_did_finish_load"),
        WEB_VIEW_DID_FAIL_LOAD_WITH_ERROR("web_view_did_fail_load_with_error");

        private String mMetric;
        Metric(String s) {
            mMetric = s;
        }
        /**
         * Returns the name sent to the server, which can differ from the enum name
         * (RESTORE_NAV_STACK sends "mobile_app_restore_nav_stack"). Changing a string changes the
         * logged metric.
         */
        String getString() {
            return mMetric;
        }
    }


    /**
     * Only these metrics are queued when offline. All other non-web-view metrics go straight to
     * the API controller whatever the connectivity.
     */
    private static boolean canBeLoggedInNoNetwork(Metric metric) {
        // These metrics are queued for later delivery when there is no network connection.
        return metric == Metric.API_ERROR ||
            metric == Metric.NETWORK_STATUS ||
            metric == Metric.PULL_TO_REFRESH;
    }

    /**
     * Null splits or null extraInfo leave out their key entirely. Web view logs carry no "action"
     * key and go to the cookie queue. Other logs are tagged "product_monitor_log".
     */
    public static void logProductMonitor(Metric metric, AdditionalSplits additionalSplits, QJSONObject extraInfo, boolean isFromWebView) {
        QJSONObject additionalSplitsJSON = (null == additionalSplits ? null : new QJSONObject(additionalSplits));

        QJSONObject params = new QJSONObject();
        params.put("metric", metric.getString());
        if (!isFromWebView) {
            params.put("action", "product_monitor_log");
        }
        if (null != additionalSplitsJSON) {
            params.put("additional_splits", additionalSplitsJSON);
        }
        if (null != extraInfo) {
            params.put("extra_info", extraInfo);
        }

        if (isFromWebView) {
            QCookies.enqueueLog(COOKIE_MESSAGE_HANDLER_TYPE, params);
        } else {
            // The metric is checked first, so connectivity is only queried for metrics that can be
            // queued.
            if (canBeLoggedInNoNetwork(metric) && !NetworkMonitor.Companion.getInstance().isConnected()) {
                AtLeastOnceLogger.enqueueForApiCall(params);
            } else {
                ApiLogs.sendToApiController("logProductMonitor", params);
            }
        }
    }

    /**
     * Both shorter overloads log with no extra info and as a non-web-view log.
     */
    public static void logProductMonitor(Metric metric) {
        logProductMonitor(metric, null);
    }
    public static void logProductMonitor(Metric metric, AdditionalSplits additionalSplits) {
        logProductMonitor(metric, additionalSplits, null, false);
    }
}
