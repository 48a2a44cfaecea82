/*
 * Sets up the Kochava tracker according to a remote setting and handles the attribution results it
 * reports. initKochavaIfNeeded applies the setting once, then again on each change. Because
 * configuration is guarded by Tracker.isConfigured, it happens at most once; later toggles only
 * put the tracker to sleep or wake it. Each attribution update is parsed as JSON, checked for a
 * Snapchat deferred deep link, then reduced to a fixed set of keys and logged.
 */
package com.caldavia.android.logging;

import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;
import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.experiments.QSettings;
import com.caldavia.android.experiments.ValueChangeCallback;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KochavaLogger {
    private static final String CAMPAIGN_ID_KEY = "campaign_id";
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String NETWORK_ID_KEY = "network_id";
    private static final String ORIGINAL_REQUEST_KEY = "original_request";
    private static final String REFERRER_KEY = "http_referrer";
    private static final String SNAPCHAT_CAMPAIGN = "Snapchat";
    private static final String SNAPCHAT_DEFERRED_LINK_KEY = "ad_name";
    public static final String TAG = KochavaLogger.class.getName();
    /**
     * Only these keys are copied into the install attribution log; any other attribution fields
     * are dropped.
     */
    private static final HashSet<String> ATTRIBUTES_TO_LOG = new HashSet<String>(Arrays.asList(
            CAMPAIGN_ID_KEY,
            CAMPAIGN_KEY,
            NETWORK_ID_KEY,
            ORIGINAL_REQUEST_KEY,
            REFERRER_KEY
    ));


    private static void configureKochava() {
        boolean enable = QSettings.INITIALIZE_KOCHAVA.isEnabled();

        if (enable) {
            if (!Tracker.isConfigured()) {
                // Debug builds report under the test GUID so their installs stay apart from
                // production data.
                int guidResource = QUtil.isDebugBuild()
                    ? R.string.kochava_test_guid
                    : R.string.kochava_prod_guid;
                String guidString = Quora.context.getString(guidResource);

                Tracker.configure(new Tracker.Configuration(Quora.context)
                    .setAppGuid(guidString)
                    .setAttributionUpdateListener(new AttributionUpdateListener() {
                        @Override
                        public void onAttributionUpdated(String attributionString) {
                            try {
                                JSONObject attribution = new JSONObject(attributionString);
                                // Deep link parsing runs before logging, so a JSONException it
                                // throws, for example when the last request is not an object,
                                // skips the logging step as well.
                                parseSnapchatDeferredDeepLink(attribution);
                                logAttribution(attribution);
                            } catch (JSONException error) {
                                QLog.e(TAG, "JSON exception when parsing attribution");
                            }
                        }
                    }));
            } else {
                Tracker.setSleep(false);
            }
        }

        // Runs whether or not the setting is enabled. If the tracker was never configured and the
        // setting is off, nothing happens. If it is configured and the setting is off, the tracker
        // is put to sleep.
        if (Tracker.isConfigured()) {
            Tracker.setSleep(!enable);
        }
    }

    /*
        Handles a special case for Snapchat Ads: the deferred deep link is read from the
        "ad_name" key of the last original request.
     */
    private static void parseSnapchatDeferredDeepLink(JSONObject attribution)
            throws JSONException {
        if (!SNAPCHAT_CAMPAIGN.equals(attribution.optString(CAMPAIGN_KEY, ""))) {
            return;
        }

        // optJSONArray returns null if the key is missing or is not an array, and then nothing is
        // tracked.
        JSONArray originalRequest = attribution.optJSONArray(ORIGINAL_REQUEST_KEY);
        if (originalRequest == null || originalRequest.length() <= 0) {
            return;
        }

        // Only the last request is read: with three requests this is index 2. getJSONObject throws
        // if that element is not an object.
        JSONObject lastRequest = originalRequest.getJSONObject(originalRequest.length() - 1);
        // optString yields an empty string for a missing key, so the check below covers both a
        // missing and a blank ad name.
        String deferredDeepLink = lastRequest.optString(SNAPCHAT_DEFERRED_LINK_KEY);
        if (deferredDeepLink.isEmpty()) {
            return;
        }

        QDeferredDeepLinkHelper.trackDeepLink(deferredDeepLink, SNAPCHAT_CAMPAIGN);
    }

    private static void logAttribution(JSONObject attribution)
            throws JSONException {
        JSONObject logAttribution = new JSONObject();
        // For example, {"campaign":"Snapchat","tracker":"x"} is logged as {"campaign":"Snapchat"}.
        Iterator<String> keys = attribution.keys();
        while (keys.hasNext()){
            String key = keys.next();
            if (ATTRIBUTES_TO_LOG.contains(key)) {
                logAttribution.put(key, attribution.get(key));
            }
        }
        ApiLogs.logKochavaInstallAttribution(logAttribution);
    }

    public static void initKochavaIfNeeded() {
        // Applies the current value immediately; the callback below re-applies it whenever the
        // setting changes.
        configureKochava();
        QSettings.INITIALIZE_KOCHAVA.listenForValueChange(new ValueChangeCallback() {
            @Override
            public void settingChanged(boolean value) {
                configureKochava();
            }
        });
    }
}
