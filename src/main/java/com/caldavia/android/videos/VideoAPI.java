/*
 * Bridges WebView JavaScript messages to the native video store and uploader. registerCallbacks
 * ties each message type to a handler. The query handlers load videos from disk and post a JSON
 * reply to the message's callbackId on the UI thread. Uploads go through shared static state:
 * uploadVideos records a batch under its callback id and starts each video's upload, and the
 * package-private report methods then receive per-video results. A batch answers JavaScript once,
 * with success after every video's metadata arrives or with failure on the first error, and every
 * access to the map happens in a synchronized static method.
 */
package com.caldavia.android.videos;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.messages.IMessageHandlerCallback;
import com.caldavia.android.messages.MessageDict;
import com.caldavia.android.messages.QMessageBroadcaster;
import com.caldavia.android.model.QEvents;
import com.caldavia.android.util.QLog;
import com.caldavia.android.videos.model.Video;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API for Videos.
 */
public class VideoAPI {
    private static final String TAG = "VideoAPI";
    /**
     * Maps a JavaScript callback id to its pending upload batch. It is touched only from
     * synchronized static methods, and an entry is removed on a metadata post error or once its
     * batch is complete.
     */
    private static Map<String, UploadVideosCallData> callbackIdToData = new HashMap<>();

    /**
     * Reads the callbackId from the incoming message itself and hops to the activity's UI thread,
     * so the JavaScript callback runs there whichever thread handled the message; obj may be null
     * when the lookup found no video.
     */
    private static void makeJSCallback(final JSONObject obj, JSONObject msg, final QWebViewController webviewController) {
        String callbackId = msg.optString("callbackId");
        webviewController.getQBaseActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webviewController.invokeJavaScriptCallback(callbackId, obj);
            }
        });
    }

    /**
     * Registers six handlers with the broadcaster, one per message type; each reads its arguments
     * with optString, so a missing key yields an empty string rather than an exception.
     */
    public static void registerCallbacks() {
        QMessageBroadcaster.register(MessageDict.DELETE_VIDEO,
                new IMessageHandlerCallback() {
                    @Override
                    public void handle(JSONObject msg, QWebViewController webviewController) {
                        String videoID = msg.optString("uuid");
                        Video.deleteVideo(videoID);
                    }
                }
        );
        QMessageBroadcaster.register(MessageDict.GET_EXISTING_VIDEOS,
                new IMessageHandlerCallback() {
                    @Override
                    public void handle(JSONObject msg, QWebViewController webviewController) {
                        JSONObject obj = getExistingVideos();
                        makeJSCallback(obj, msg, webviewController);
                    }
                }
        );
        QMessageBroadcaster.register(MessageDict.UPLOAD_VIDEOS,
                new IMessageHandlerCallback() {
                    @Override
                    public void handle(JSONObject msg, QWebViewController webviewController) {
                        // Only a weak reference travels with the upload batch, so a pending upload
                        // does not keep the controller alive; if the controller is gone when the
                        // batch finishes, the reply is skipped.
                        WeakReference<QWebViewController> webviewControllerRef =
                                new WeakReference<>(webviewController);
                        String callbackId = msg.optString("callbackId");
                        // optJSONArray returns null when videoUuids is missing or is not an array,
                        // and uploadVideos returns at once in that case.
                        uploadVideos(msg.optJSONArray("videoUuids"), callbackId, webviewControllerRef);
                    }
                }
        );
        QMessageBroadcaster.register(MessageDict.GET_VIDEO_THUMBNAIL,
                new IMessageHandlerCallback() {
                    @Override
                    public void handle(JSONObject msg, QWebViewController webviewController) {
                        JSONObject obj = getVideoThumbnail(msg.optString("uuid"));
                        makeJSCallback(obj, msg, webviewController);
                    }
                }
        );
        QMessageBroadcaster.register(MessageDict.GET_VIDEO_UPLOADING_STATUS,
                new IMessageHandlerCallback() {
                    @Override
                    public void handle(JSONObject msg, QWebViewController webviewController) {
                        JSONObject obj = getVideoUploadingStatus(msg.optString("uuid"));
                        makeJSCallback(obj, msg, webviewController);
                    }
                }
        );
        QMessageBroadcaster.register(MessageDict.SHOW_VIDEO_PLAYER,
                new IMessageHandlerCallback() {
                    @Override
                    public void handle(JSONObject msg, QWebViewController webviewController) {
                        showVideoPlayer(msg.optString("uuid"),
                                webviewController.getQBaseFragment());
                    }
                }
        );
    }

    /**
     * Builds an object whose videos array holds one entry per stored video, skipping null entries.
     */
    private static JSONObject getExistingVideos() {
        Video[] vids = Video.getAllVideos();
        JSONObject obj = new JSONObject();
        JSONArray array = new JSONArray();

        for (Video vid : vids) {
            if (vid != null) {
                JSONObject js = new JSONObject();
                try {
                    js.put("uuid", vid.getVid());
                    js.put("length", vid.getVideoLength() / 1000);
                    js.put("version", vid.getVersion());
                    js.put("state", vid.getState());
                    js.put("libraryVideo", vid.isLibraryUpload());
                    // Width and height are left out for a video with no clips.
                    if (vid.numClips() > 0) {
                        // We only use the displayed width from the 0th clip here.
                        js.put("videoWidth", vid.clipAt(0).getDisplayedWidth());
                        js.put("videoHeight", vid.clipAt(0).getDisplayedHeight());
                    }
                } catch (JSONException e) {
                    QLog.cl(TAG, e.getMessage(), e);
                }
                // A failed put still appends the partly filled object, so one bad field drops only
                // that field and the ones after it.
                array.put(js);
            }
        }
        try {
            obj.put("videos", array);
        } catch (JSONException e) {
            QLog.cl(TAG, e);
        }
        return obj;
    }

    /**
     * Launch the video edit activity, in view-only mode for an existing video with clips.
     *
     * @param videoId  the id of the video
     * @param fragment the calling fragment
     */
    private static void showVideoPlayer(String videoId, Fragment fragment) {
        // The activity is started in every case; the videoId and viewOnly extras are attached only
        // when the id is non-empty and the saved video has at least one clip, otherwise it opens
        // without them.
        final Intent intent = new Intent(fragment.getActivity(), VideoEditActivity.class);

        // Get the saved state for the video from disk.
        Video video = Video.loadFromDisk(videoId);

        // Only view the video if it exists and has clips.
        if (videoId != null && videoId.length() > 0
                && video != null && video.numClips() > 0) {
            intent.putExtra("videoId", videoId);
            intent.putExtra("viewOnly", true);
        }

        fragment.startActivity(intent);
    }

    private static JSONObject getVideoThumbnail(String uuid) {
        Video video = Video.loadFromDisk(uuid);
        // An unknown uuid yields null, which makeJSCallback passes on unchanged to the JavaScript
        // callback.
        if (video == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("uuid", uuid);
            obj.put("thumb", video.getThumbnailEncoded());
        } catch (JSONException e) {
            QLog.cl(TAG, e);
        }
        return obj;
    }

    private static JSONObject getVideoUploadingStatus(String uuid) {
        try {
            JSONObject obj = new JSONObject();
            Video video = Video.loadFromDisk(uuid, false);
            if (video == null) {
                return null;
            }
            final int state = video.getState();
            obj.put("uuid", uuid);
            obj.put("state", state);
            // 2 is the uploading state
            if (state == 2) {
                // Chunk and byte progress are added only when an upload instance exists for the
                // id; otherwise the reply carries just uuid and state.
                final VideoUploadInstance videoUploadInstance =
                        VideoUploadInstance.getUploadForVideoId(uuid);
                if (videoUploadInstance != null) {
                    obj.put("uploadedChunks", videoUploadInstance.getEndedChunks());
                    obj.put("totalChunks", videoUploadInstance.getTotalChunks());
                    obj.put("uploadedBytes", videoUploadInstance.getUploadedBytes());
                    obj.put("totalBytes", videoUploadInstance.getTotalBytes());
                }
            }
            return obj;
        } catch (JSONException e) {
            // Both an unknown uuid and a failed put lead to a null reply.
            QLog.cl(TAG, e);
        }
        return null;
    }

    /**
     * The batch is registered before any upload starts, so a report for any of these videos finds
     * its entry; a second call with the same callbackId replaces the earlier batch.
     */
    private synchronized static void uploadVideos(
            JSONArray array,
            String callbackId,
            WeakReference<QWebViewController> webviewControllerRef) {
        if (array == null) {
            return;
        }
        try {
            final UploadVideosCallData uploadData =
                    new UploadVideosCallData(webviewControllerRef, array.length());
            callbackIdToData.put(callbackId, uploadData);
            for (int i = 0; i < array.length(); ++i) {
                // If reading an entry throws, the loop stops there; videos already started keep
                // going and the batch stays registered.
                final Video video = Video.loadFromDisk(array.getString(i));
                VideoUploader.uploadVideo(video, callbackId);
            }
        } catch (JSONException e) {
            QLog.cl(TAG, e);
        }
    }

    /**
     * Records one video's metadata; once the batch is complete, its entry is removed before
     * replying, so later reports for that callback id are ignored.
     */
    static synchronized void reportUploadMetaPostComplete(
            final JSONArray metaPostContent,
            final String videoId,
            final String callbackId) {
        // Reports for unknown, completed or already-failed callback ids are ignored.
        final UploadVideosCallData uploadData = callbackIdToData.get(callbackId);
        if (uploadData == null) {
            return;
        }

        // Entries are keyed by video id, so a repeated report for the same video replaces its
        // entry without advancing the count; for a batch of 3 ids, completion needs 3 distinct
        // ids.
        uploadData.addMetadata(videoId, metaPostContent);

        if (uploadData.isComplete()) {
            callbackIdToData.remove(callbackId);
            // Upload the clips of all videos once the dismiss event fires.
            QEvents.registerOneTimeListener(QEvents.Event.DISMISS_EVENT, new QEvents.EventListener() {
                @Override
                public void onEvent(WeakReference<Object> data) {
                    // The listener still holds uploadData after it leaves the map, so the clip
                    // uploads read all the metadata collected for this batch.
                    final Map<String, JSONArray> metadata = uploadData.getData();
                    for (String videoId : metadata.keySet()) {
                        VideoUploader.parseAndUploadClips(metadata.get(videoId), videoId);
                    }
                }
            });
            // The success reply goes out right away, while the clip uploads wait for the dismiss
            // event.
            final QWebViewController webviewController = uploadData.getWebviewController();
            if (webviewController != null) {
                JSONObject retval = new JSONObject();
                try {
                    retval.put("success", true);
                } catch (JSONException e) {
                    QLog.cl(TAG, e);
                }
                webviewController.invokeJavaScriptCallback(callbackId, retval);
            }
        }
    }

    /**
     * Report a metadata post error to the waiting WebView.
     *
     * @param callbackId the id of the JavaScript callback to invoke
     */
    static synchronized void reportMetadataPostError(final String callbackId) {
        // Only the first error for a batch gets a reply; removing the entry turns later errors and
        // completion reports for that id into no-ops.
        final UploadVideosCallData uploadData = callbackIdToData.get(callbackId);
        if (uploadData == null) {
            return;
        }
        callbackIdToData.remove(callbackId);
        final QWebViewController webviewController = uploadData.getWebviewController();
        if (webviewController != null) {
            JSONObject retval = new JSONObject();
            try {
                retval.put("success", false);
            } catch (JSONException e) {
                QLog.cl(TAG, e);
            }
            webviewController.invokeJavaScriptCallback(callbackId, retval);
        }
    }

    /**
     * Collects the upload metadata of each video for one upload call.
     */
    private static class UploadVideosCallData {
        /**
         * Held weakly; getWebviewController returns null once the controller has been collected.
         */
        private WeakReference<QWebViewController> webviewControllerRef;
        private Map<String, JSONArray> data = new HashMap<>();
        /**
         * Number of uuids requested, compared with the count of distinct video ids collected so
         * far.
         */
        private final int totalVids;

        UploadVideosCallData(
                WeakReference<QWebViewController> webviewControllerRef,
                int totalVids) {
            this.webviewControllerRef = webviewControllerRef;
            this.totalVids = totalVids;
        }

        public boolean isComplete() {
            return data.size() == totalVids;
        }

        QWebViewController getWebviewController() {
            return webviewControllerRef.get();
        }

        void addMetadata(String uuid, JSONArray metadata) {
            data.put(uuid, metadata);
        }

        /**
         * Returns the live map itself, not a copy.
         */
        public Map<String, JSONArray> getData() {
            return data;
        }
    }
}
