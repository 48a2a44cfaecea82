/*
 * Uploads an image the user picked from the gallery or took with the camera, and reports the start
 * and end of the upload to a web view. setNextApiCallData must run first: it stores the API
 * request data and a weak reference to the calling fragment, and onActivityResult uses both
 * through uploadImage. uploadImage passes the data, the file path and a callback to ImageUtil,
 * clears the stored data, and sends imageUploadStarted. The callback shows a toast and sends
 * imageUploadFinished with a success flag and, on success, the uploaded url.
 */
package com.caldavia.android.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.caldavia.android.QBaseActivity;
import com.caldavia.android.R;
import com.caldavia.android.networking.QNetworkCalls;
import com.caldavia.android.util.ImageUtil;
import com.caldavia.android.util.QLog;
import com.caldavia.android.view.QWebViewFragment;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ImageUploadManager handles images that are picked or captured and uploads
 * them, reporting the progress to the QWebViewFragment set through
 * setNextApiCallData().
 */
public class ImageUploadManager implements QBaseActivity.ActivityResultHandler
{

    private static final String TAG = ImageUploadManager.class.getSimpleName();
    public static final String IMAGE_UPLOAD_STARTED = "imageUploadStarted";
    public static final String IMAGE_UPLOAD_FINISHED = "imageUploadFinished";
    private QBaseActivity activity;
    /**
     * Used by one upload only: it is cleared once the upload starts, so each upload needs a fresh
     * setNextApiCallData.
     */
    private JSONObject nextApiData;
    private WeakReference<QWebViewFragment> nextApiWFragment;


    public ImageUploadManager(QBaseActivity activity)
    {
        this.activity = activity;
    }

    public void setNextApiCallData(JSONObject data, QWebViewFragment callingFragment)
    {
        this.nextApiData = data;
        // A weak reference, so this manager does not keep the calling fragment alive.
        this.nextApiWFragment = new WeakReference<QWebViewFragment>(callingFragment);
    }

    public void uploadImage(String imageFilePath)
    {

        // If the fragment has already been collected, nothing is uploaded, no message is sent, and
        // the stored data is kept.
        final QWebViewFragment fragment = this.nextApiWFragment.get();
        if (fragment != null) {
            /* Using a weak reference so the upload callback does not keep
             * the fragment alive.
             */
            final WeakReference<QWebViewFragment> wFragment = new WeakReference<QWebViewFragment>(fragment);
            ImageUtil.INSTANCE.uploadImage(this.nextApiData,
                    imageFilePath,
                    new QNetworkCalls.QApiCallback()
                    {
                        @Override
                        public void onFinish(JSONObject data)
                        {
                            // Toasts are shown on finish and on failure, whether or not the
                            // fragment still exists.
                            Toast toast = Toast.makeText(activity,
                                    R.string.image_upload_success,
                                    Toast.LENGTH_SHORT);
                            toast.show();

                            JSONObject dataToJS = new JSONObject();
                            try {
                                dataToJS.put("success", true);
                                // If the response has no url, get throws; the error is logged and
                                // JavaScript still receives success true with no url.
                                dataToJS.put("url", data.get("url"));
                            } catch (JSONException e) {
                                QLog.e(TAG, "error json encoding image upload response", e);
                            }
                            // The fragment may be gone by the time the upload ends; in that case
                            // the message is dropped.
                            QWebViewFragment f = wFragment.get();
                            if (f != null) {
                                f.sendMessageToJavaScript(IMAGE_UPLOAD_FINISHED, dataToJS);
                            }
                        }

                        @Override
                        public void onFailure()
                        {
                            Toast toast =  Toast.makeText(activity,
                                    R.string.image_upload_failure,
                                    Toast.LENGTH_SHORT);
                            toast.show();

                            JSONObject dataToJS = new JSONObject();
                            try {
                                dataToJS.put("success", false);
                            } catch (JSONException e) {
                                QLog.e(TAG, "error json encoding image upload response", e);
                            }
                            QWebViewFragment f = wFragment.get();
                            if (f != null) {
                                f.sendMessageToJavaScript(IMAGE_UPLOAD_FINISHED, dataToJS);
                            }
                        }
                    },
                    true
            );

            // Cleared as soon as the upload is handed off; the callbacks do not read it.
            this.nextApiData = null;
            JSONObject dataToJS = new JSONObject();
            // Sent with an empty payload after the upload call returns.
            fragment.sendMessageToJavaScript(IMAGE_UPLOAD_STARTED, dataToJS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results are ignored: nothing is uploaded and JavaScript gets no
        // message.
        if (Activity.RESULT_OK == resultCode) {
            // 64: image picked from gallery, 65: image captured with camera
            if (requestCode == 64) {
                // The gallery result's content URI is copied into a temporary file so the upload
                // can work from a file path.
                Uri selectedImageUri = intent.getData();
                File editorImage = ImageUtil.INSTANCE.createTempFileFromUri(selectedImageUri);

                QLog.v(TAG, "[onActivityResult] image URI: " + selectedImageUri);
                uploadImage(editorImage.getAbsolutePath());
            } else if (requestCode == 65) {
                // The camera result intent may be null. Its data URI is copied to a local file when
                // present, and otherwise the last used file is used.
                String filePath = null;
                Uri capturedImageUri = (intent == null) ? null : intent.getData();
                if (capturedImageUri != null) {
                    File capturedImage = ImageUtil.INSTANCE.createTempFileFromUri(capturedImageUri);
                    if (capturedImage != null) {
                        filePath = capturedImage.getAbsolutePath();
                    }
                }
                // Read even when the copy worked, but used only as a fallback.
                File f = ImageUtil.INSTANCE.getLastUsedFile();

                // Fall back to the last used file
                if (filePath == null && f != null) {
                    filePath = f.getAbsolutePath();
                }

                QLog.v(TAG, "[onActivityResult] image URI: " + filePath);
                // If there is neither a copied file nor a last used file, filePath is still null
                // when it is passed on.
                uploadImage(filePath);
            }
        }
    }

    /**
     * Permission results are not handled here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {}
}
