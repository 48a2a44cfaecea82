// Stand-in for the Facebook SDK's GraphRequest (com.facebook.android:facebook-core), which can't reach the
// Graph API here. The "me" request answers for the token's user: its id; without a token it fails as the
// API does.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        new Thread(() -> {
            JSONObject me = null;
            GraphResponse response;
            // Only the expiry time is checked here; the Graph API also rejects tokens that were
            // revoked or never issued.
            if (accessToken == null || accessToken.getExpires().getTime() < System.currentTimeMillis()) {
                response = new GraphResponse(null, new FacebookRequestError(
                        "An active access token must be used to query information about the current user."));
            } else {
                try {
                    // Only the id is filled in; the Graph API's me response also carries the
                    // user's name.
                    me = new JSONObject().put("id", accessToken.getUserId());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                response = new GraphResponse(me, null);
            }
            final JSONObject result = me;
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(result, response));
        }, "GraphRequest").start();
    }
}
