/*
 * Measures, per URL, the time from an open-URL request to the start of page loading, and adds it
 * to a page-ready measurement payload. A single lazily created instance holds timers keyed by URL.
 * recordOpenUrlForUrl passes the URL to setStartForKey, and recordPageLoadStartedForUrl passes it
 * to setEndForKey. updateWithPagePrepData later looks up the timer for the controller's current
 * URL and copies its duration into the JSON object.
 */
package com.caldavia.android.logging;

import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QUtil;

public class PagePreparationTimeLogging extends QPerformanceLoggerBase {
    static final String TAG = QUtil.makeTagName(PagePreparationTimeLogging.class);

    private static final String PAGE_PREPARATION_TIME = "page_preparation_time";
    private static PagePreparationTimeLogging instance;

    /**
     * Creates the instance on the first call, and every later call returns that same object, so
     * the start and end calls share one timer map.
     */
    private static PagePreparationTimeLogging getInstance() {
        if (instance == null) {
            instance = new PagePreparationTimeLogging();
        }
        return instance;
    }

    public static void recordOpenUrlForUrl(final String url) {
        PagePreparationTimeLogging newInstance = PagePreparationTimeLogging.getInstance();
        newInstance.setStartForKey(url);
    }

    public static void recordPageLoadStartedForUrl(final String url) {
        PagePreparationTimeLogging newInstance = PagePreparationTimeLogging.getInstance();
        newInstance.setEndForKey(url);
    }

    static void updateWithPagePrepData(QJSONObject qjsonObject, QWebViewController qWebViewController) {
        if (qWebViewController == null) {
            return;
        }
        if (!PagePreparationTimeLogging.containsWebViewPageReady(qjsonObject)) {
            return;
        }

        final String url = qWebViewController.getUrl();
        final PagePreparationTimeLogging pagePreparationTimeLogging = PagePreparationTimeLogging.getInstance();

        // The lookup uses the URL the controller reports now, so a timer started under a different
        // URL string is not found and nothing is added.
        Timer timer = pagePreparationTimeLogging.getTimers().get(url);

        if (timer == null) return;

        // A duration of -1 means the timer was never completed
        if (timer.getDuration() != -1L) {
            qjsonObject.put(PAGE_PREPARATION_TIME, timer.getDuration());
        }
    }

    private static boolean containsWebViewPageReady(QJSONObject qjsonObject) {
        // optString gives a non-null value for a missing key, so a payload without "measurement"
        // simply fails the check.
        return "web_view_page_ready".equals(qjsonObject.optString("measurement"));
    }
}
