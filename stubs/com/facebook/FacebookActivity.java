// Stand-in for the Facebook SDK's FacebookActivity (com.facebook.android:facebook-common): the login and
// share dialogs the SDK opens. It answers at once as Facebook would for the device's user: a login
// grants the requested permissions with a new token (the user id is made once and kept on the device);
// a share is posted.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FacebookActivity extends Activity {
    public static final String EXTRA_ACTION = "com.facebook.stubs.action";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_SHARE = "share";
    public static final String EXTRA_PERMISSIONS = "com.facebook.stubs.permissions";
    public static final String RESULT_TOKEN = "com.facebook.stubs.token";
    public static final String RESULT_USER_ID = "com.facebook.stubs.user_id";
    public static final String RESULT_EXPIRES = "com.facebook.stubs.expires";
    public static final String RESULT_POST_ID = "com.facebook.stubs.post_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Intent out = new Intent();
        SecureRandom random = new SecureRandom();
        if (ACTION_LOGIN.equals(in.getStringExtra(EXTRA_ACTION))) {
            ArrayList<String> permissions = in.getStringArrayListExtra(EXTRA_PERMISSIONS);
            out.putStringArrayListExtra(EXTRA_PERMISSIONS, permissions == null ? new ArrayList<>() : permissions);
            out.putExtra(RESULT_TOKEN, "EAA" + new BigInteger(320, random).toString(36));
            out.putExtra(RESULT_USER_ID, userId(random));
            out.putExtra(RESULT_EXPIRES, new Date().getTime() + TimeUnit.DAYS.toMillis(60));
        } else {
            out.putExtra(RESULT_POST_ID, userId(random) + "_" + new BigInteger(50, random));
        }
        setResult(RESULT_OK, out);
        finish();
    }

    private String userId(SecureRandom random) {
        SharedPreferences p = getSharedPreferences("com.facebook.stubs.user", Context.MODE_PRIVATE);
        String id = p.getString("id", null);
        if (id == null) {
            id = "10" + new BigInteger(50, random);
            p.edit().putString("id", id).commit();
        }
        return id;
    }
}
