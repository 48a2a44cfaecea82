// Stand-in for the Kochava tracker's Tracker (com.kochava.base:tracker, not on Maven Central). Plain: it
// keeps whether it is configured and asleep. The install's attribution, which the service would send, is
// the system property stubs.kochava.attribution (a JSON string), handed once to the configuration's
// listener on the main thread after configure; with no property, none arrives.
package com.kochava.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class Tracker {
    public static final String ATTRIBUTION_PROPERTY = "stubs.kochava.attribution";
    private static Configuration configuration;
    private static boolean sleep;

    private Tracker() {
    }

    public static synchronized void configure(Configuration config) {
        configuration = config;
        String attribution = System.getProperty(ATTRIBUTION_PROPERTY);
        AttributionUpdateListener listener = config.attributionUpdateListener;
        if (attribution != null && listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAttributionUpdated(attribution));
        }
    }

    public static synchronized boolean isConfigured() {
        return configuration != null;
    }

    public static synchronized void setSleep(boolean sleeping) {
        sleep = sleeping;
    }

    public static synchronized boolean isSleep() {
        return sleep;
    }

    public static final class Configuration {
        private final Context context;
        private String appGuid;
        private AttributionUpdateListener attributionUpdateListener;

        public Configuration(Context context) {
            this.context = context.getApplicationContext();
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        public Configuration setAttributionUpdateListener(AttributionUpdateListener listener) {
            this.attributionUpdateListener = listener;
            return this;
        }
    }
}
