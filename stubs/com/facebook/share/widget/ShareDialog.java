// Stand-in for the Facebook SDK's ShareDialog (com.facebook.android:facebook-share), which can't reach
// Facebook here. Like the SDK's web dialog it can always share a link: it opens FacebookActivity for a
// result under the registered request code, and the post it answers with completes the share.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static final int DEFAULT_REQUEST_CODE = 0xface + 1;
    private final Activity activity;
    private int requestCode = DEFAULT_REQUEST_CODE;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback, int requestCode) {
        this.requestCode = requestCode;
        callbackManager.registerCallback(requestCode, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && data != null) {
                callback.onSuccess(new Sharer.Result(data.getStringExtra(FacebookActivity.RESULT_POST_ID)));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    public void show(ShareLinkContent content) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_SHARE)
                .setData(content.getContentUrl()), requestCode);
    }
}
