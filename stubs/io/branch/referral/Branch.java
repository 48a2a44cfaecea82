// Stand-in for the Branch SDK's Branch (io.branch.sdk.android:library), which can't reach Branch's service
// here. A session holds what the device has: the parameters of the Branch link the app was opened with
// (a long link on an app.link host carries them in its query), or none. Whether the session is the
// first since install is kept in the app's private storage.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;
    private static boolean debug;

    private final Context context;

    private Branch(Context context) {
        this.context = context.getApplicationContext();
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static void enableDebugMode() {
        debug = true;
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch(context);
        }
        return instance;
    }

    public static synchronized Branch getInstance() {
        return instance;
    }

    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        SharedPreferences prefs = context.getSharedPreferences("branch_referral_shared_pref", Context.MODE_PRIVATE);
        boolean first = !prefs.getBoolean("bnc_installed", false);
        prefs.edit().putBoolean("bnc_installed", true).apply();
        JSONObject params = new JSONObject();
        try {
            boolean clicked = data != null && data.getHost() != null && data.isHierarchical()
                    && (data.getHost().endsWith(".app.link"));
            params.put("+clicked_branch_link", clicked);
            params.put("+is_first_session", first);
            if (clicked) {
                params.put("~referring_link", data.toString());
                for (String key : data.getQueryParameterNames()) {
                    params.put(key, data.getQueryParameter(key));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (debug) {
            Log.d("BranchSDK", "Session params: " + params);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onInitFinished(params, null));
        return true;
    }
}
