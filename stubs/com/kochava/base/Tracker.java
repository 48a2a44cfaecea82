// Stand-in for the Kochava tracker's Tracker (com.kochava.base:tracker, not on Maven Central). Plain: it
// keeps whether it is configured and asleep; without the service no attribution ever arrives.
package com.kochava.base;

import android.content.Context;

public final class Tracker {
    private static Configuration configuration;
    private static boolean sleep;

    private Tracker() {
    }

    public static synchronized void configure(Configuration config) {
        configuration = config;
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
