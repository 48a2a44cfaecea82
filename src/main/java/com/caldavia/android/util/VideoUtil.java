package com.caldavia.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.components.activities.QBaseActivity;

import java.util.HashSet;
import java.util.Set;

public class VideoUtil {

    /**
     * Create intent for selecting video from gallery.
     */
    public static Intent videoSelectIntent() {
        // Open-document results are document URIs, which can take the persistable permission
        // requested in getVideoFromGallery.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("video/*");
        return intent;
    }

    /**
     * Create intent for capturing video from the camera.
     */
    public static Intent videoCaptureIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }


    /**
     * Does the device have a camera?
     */
    private static boolean deviceHasCamera() {
        return Quora.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Launch in-app camera for recording video.
     * <p>
     * If successful, callback with the video Uri.
     * Otherwise, callback with null if the user cancelled or permission was denied.
     *
     * @param qba      the activity to start and receive the media from.
     * @param callback callback when the video is ready
     */
    public static void getVideoFromCamera(final QBaseActivity qba, final VideoReadyCallback callback) {
        // One-time handlers are matched on this code, so it stays different from the gallery's 12.
        final int REQUEST_CODE = 16;

        // Returns without ever invoking the callback.
        if (!deviceHasCamera()) {
            QUtil.safeToast(R.string.video_fail_start);
            return;
        }

        // The handler is registered before the permission prompt, so it is in place before the
        // capture activity can return.
        qba.addOneTimeResultHandler(REQUEST_CODE, new QBaseActivity.ActivityResultHandler() {
            @Override
            public void onActivityResultCb(
                    int requestCode, int resultCode, @Nullable Intent data) {
                if (requestCode != REQUEST_CODE) {
                    return;
                }
                Uri videoUri = null;
                // data is read only on RESULT_OK. A cancelled capture reports null.
                if (resultCode == Activity.RESULT_OK) {
                    videoUri = data.getData();
                }
                callback.videoReady(videoUri);
            }
        });
        Set<String> perms = new HashSet<>();
        perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Below Android 13, capture starts only once storage read permission is granted; 7 is the
        // permission request code.
        final PermissionUtil.PermissionGrantedCallback grantedCallback =
                new PermissionUtil.PermissionGrantedCallback() {
            @Override
            public void onGrantedPermission(final boolean providedPermissions) {
                if (providedPermissions) {
                    Intent intent = videoCaptureIntent();
                    // Capture is started only when some app can handle the intent; otherwise
                    // nothing is launched.
                    if (intent.resolveActivity(qba.getPackageManager()) != null) {
                        qba.startActivityForResult(intent, REQUEST_CODE);
                    }
                } else {
                    QUtil.safeToast(R.string.video_fail_start);
                    callback.videoReady(null);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            grantedCallback.onGrantedPermission(true);
        } else {
            PermissionUtil.requestPermissions(qba, perms, 7, grantedCallback);
        }
    }

    /**
     * Launch video chooser for selecting a video.
     * <p>
     * If successful, callback with the video Uri.
     * Otherwise, callback with null if the user cancelled.
     *
     * @param qba      the activity to start and receive the media from.
     * @param callback callback when the video is ready
     */
    public static void getVideoFromGallery(final QBaseActivity qba, final VideoReadyCallback callback) {
        final int VID_REQUEST_CODE = 12;
        qba.addOneTimeResultHandler(VID_REQUEST_CODE, new QBaseActivity.ActivityResultHandler() {
            @Override
            public void onActivityResultCb(
                    int requestCode, int resultCode, @Nullable Intent data) {
                if (requestCode != VID_REQUEST_CODE) {
                    return;
                }
                Uri videoUri = null;
                if (resultCode == Activity.RESULT_OK) {
                    videoUri = data.getData();
                    if (videoUri != null) {
                        // Only the read and write grant bits are kept from the result flags.
                        // takePersistableUriPermission accepts only those, and it keeps access to
                        // the document after the activity ends.
                        final int takeFlags = data.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        qba.getContentResolver().takePersistableUriPermission(videoUri, takeFlags);
                    }
                }
                callback.videoReady(videoUri);
            }
        });

        // The chooser wraps the open-document intent. The result still comes back under code 12.
        qba.startActivityForResult(
                Intent.createChooser(
                        videoSelectIntent(), qba.getResources().getString(R.string.select_video)),
                VID_REQUEST_CODE);
    }

    /**
     * Interface for callbacks to handle selected videos.
     */
    public interface VideoReadyCallback {
        void videoReady(@Nullable Uri videoUri);
    }
}
