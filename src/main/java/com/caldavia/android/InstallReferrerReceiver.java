package com.caldavia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldavia.android.controls.login.LoginManager;
import com.caldavia.android.model.QCookies;
import com.caldavia.android.util.QLog;

import java.net.URLDecoder;

import org.json.JSONObject;

public class InstallReferrerReceiver extends BroadcastReceiver {

    protected final static String TAG = InstallReferrerReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null || !intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                // Not an install referrer intent
                return;
            }
            String data = intent.getStringExtra("referrer");
            if (data != null && data.startsWith("%")) {
                // Referrer data may arrive URL encoded
                data = URLDecoder.decode(data, "UTF-8");
            }
            QLog.d(TAG, "install referrer recieved: " + data);
            if (data == null || LoginManager.INSTANCE.isProbablyLoggedIn()) {
                // Do nothing if user is already logged in
                return;
            }

            JSONObject referrerJson = new JSONObject(data);
            // The broadcast can come before any screen opened the cookie store
            QCookies.INSTANCE.init();
            String originalBrowserId = QCookies.getCookie("b");
            if (originalBrowserId != null) {
                QCookies.INSTANCE.setCookie("origb", originalBrowserId);
            }

            String newBrowserId = referrerJson.getString("b");
            QCookies.INSTANCE.setCookie("b", newBrowserId);
            QLog.d(TAG, String.format("Set browser ID to: %s", newBrowserId));
            String referrerBrowserId = referrerJson.getString("refb");
            QCookies.INSTANCE.setCookie("refb", referrerBrowserId);
            QLog.d(TAG, String.format("Set referrer browser ID to: %s", referrerBrowserId));

            // Save the nexthttp url so the user can be forwarded there after logging in.
            String nextHttp = referrerJson.optString("nexthttp");
            if (nextHttp.length() > 0) {
                // only set if the url actually has a length, but don't unset this if the new url is empty
                Quora.postAuthUrl = nextHttp;
            }
            QLog.d(TAG, String.format("We will forward the user to this URL once they login: %s", nextHttp));

            long loggedInUserId = referrerJson.optLong("u");
            if (loggedInUserId > 0) {
                // User is already logged in, indicated by a positive 'u' value in the referrer data.
                QLog.d(TAG, String.format("User with uid is already logged in: %d", loggedInUserId));
                LoginManager.INSTANCE.setLoginState(true, false, Quora.context);
            } else {
                LoginManager.INSTANCE.startActivityForCurrentLoginState(context);
            }
        } catch (Exception e) {
            QLog.e(TAG, e.toString());
        }
    }
}
