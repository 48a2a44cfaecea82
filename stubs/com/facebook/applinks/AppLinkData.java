// Stand-in for the Facebook SDK's AppLinkData (com.facebook.android:facebook-applinks), which can't reach
// Facebook here. The fetch answers, off the main thread as the SDK does, with the link Facebook kept for
// this install: the system property stubs.facebook.deferred_link, or none.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    public static final String DEFERRED_LINK_PROPERTY = "stubs.facebook.deferred_link";
    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        String link = System.getProperty(DEFERRED_LINK_PROPERTY);
        AppLinkData data = link == null ? null : new AppLinkData(Uri.parse(link));
        new Thread(() -> completionHandler.onDeferredAppLinkDataFetched(data), "AppLinkData").start();
    }
}
