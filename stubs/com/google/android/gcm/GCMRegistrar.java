// Stand-in for the old Google Cloud Messaging client's GCMRegistrar (gcm.jar, never on Maven Central; the
// service itself is shut down). Plain: the device check passes and the registration id is made once and
// kept in the app's private storage, with the "registered on server" flag beside it.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static void register(Context context, String... senderIds) {
        if (!isRegistered(context)) {
            prefs(context).edit().putString("regId", "APA91b" + UUID.randomUUID().toString().replace("-", "")).commit();
        }
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).commit();
    }
}
