/*
 * Uploads recorded videos to the server in rounds: the video's metadata is posted as JSON, and the
 * server answers with a JSON array of clip chunks it still needs. Each chunk is sent as a byte
 * range of its clip file through the multipart upload service. When a chunk ends, the metadata may
 * be posted again, and this repeats until the server returns an empty array. Ids of videos whose
 * chunks are in flight are kept in a persisted key-value list so restartPendingUploads can resume
 * them when a connection returns, and logging out stops every running upload.
 */
package com.caldavia.android.videos;

import android.content.Context;

import com.caldavia.android.Quora;
import com.caldavia.android.model.QEvents;
import com.caldavia.android.model.QHost;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.networking.QAsyncHTTPCallback;
import com.caldavia.android.networking.QNetworkCalls;
import com.caldavia.android.networking.QRequest;
import com.caldavia.android.util.QLog;
import com.caldavia.android.videos.model.Clip;
import com.caldavia.android.videos.model.Video;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for uploading clips to the server
 */
public class VideoUploader {

    /**
     * Passed to setMaxRetries on each chunk request, so the upload service retries a failed chunk
     * once before reporting an error.
     */
    private static final int MAX_RETRIES = 1;
    private static final String VIDEO_ENDPOINT = "/_/avupload/metadata_POST";
    private static final String CLIP_ENDPOINT = "/_/avupload/chunk_POST";
    private static final String CHECK_CLIP_ENDPOINT = "/_/avupload/video_status_POST";
    /**
     * Key under which QKeyValueStore holds a JSON array of video ids with unfinished uploads;
     * addToPendingUploads, removeFromPendingUploads and restartPendingUploads read and rewrite it.
     */
    private static final String PENDING_UPLOADS_KEY = "pendingVideoUploads";
    private static final String TAG = "VideoUploader";

    /**
     * Chunk numbers start at 1, and chunk n covers bytes from MAX_CHUNK_SIZE*(n-1) up to
     * MAX_CHUNK_SIZE*n or the file length, whichever is smaller.
     */
    public static final long MAX_CHUNK_SIZE = 6 * 1024 * 1024; // 6 MB

    // Chunk uploads finish on multiple threads, so their end handling is serialized with this lock
    private static Object completeLock = new Object();

    /**
     * The connection listener is one-time, so after it fires, connectivity only triggers restarts
     * again when a metadata post fails and re-arms it; the logout listener stays registered.
     */
    public static void registerEventListeners() {
        QEvents.registerOneTimeListener(QEvents.Event.CONNECTION_AVAILABLE_EVENT, new QEvents.EventListener() {
            @Override
            public void onEvent(WeakReference<Object> data) {
                // The server-side deletion check only runs when the event carries data whose
                // referent is still alive, while the restart runs in every case.
                if (data != null && data.get() != null) {
                    checkForClipsToDelete();
                }

                restartPendingUploads();
            }
        });

        QEvents.registerListener(QEvents.Event.USER_LOGGED_OUT, new QEvents.EventListener() {
            @Override
            public void onEvent(WeakReference<Object> data) {
                cancelAllUploads();
            }
        });
    }

    /**
     * With a non-null callbackId the server's answer is handed to VideoAPI and no chunk uploads
     * start here; with null the answer drives the chunk round below.
     */
    public static void uploadVideo(final Video video, final String callbackId) {
        String endpoint = VIDEO_ENDPOINT;
        String url = QHost.baseURLWithPath(endpoint);
        JSONObject body = video.serialize(false);
        QAsyncHTTPCallback callback = new QAsyncHTTPCallback() {
            @Override
            public void onSuccess(String s) {
                try {
                    // The body is expected to be a JSON array of descriptors, each holding clip_id
                    // and chunk; a body that isn't such an array is only logged.
                    JSONArray clipsToCreate = new JSONArray(s);
                    QLog.i(TAG, "Video metadata response: " + clipsToCreate);
                    if (callbackId != null) {
                        VideoAPI.reportUploadMetaPostComplete(clipsToCreate, video.getVid(), callbackId);
                    } else {
                        // A non-empty array lists chunks the server still lacks; an empty one
                        // means it has all of them, which ends the loop.
                        if (clipsToCreate.length() > 0) {
                            video.setUploadStatus(2);
                            parseAndUploadClips(clipsToCreate, video.getVid());
                        } else {
                            // The status is saved to disk before the id leaves the pending list,
                            // so a restart neither posts this video again nor loses its final
                            // status.
                            video.setUploadStatus(4);
                            video.saveToDisk();
                            removeFromPendingUploads(video.getVid());
                            VideoUploadInstance upload = VideoUploadInstance.getUploadForVideoId(video.getVid());
                            if (upload != null) {
                                upload.onUploadComplete();
                            }
                        }
                    }
                } catch (JSONException e) {
                    QLog.cl(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onFailure() {
                QLog.w(TAG, "Failed to upload video metadata");
                // Nothing here removes the id from the pending list, so the re-armed one-time
                // listener retries it together with every other pending video on the next
                // connection.
                if (callbackId == null) {
                    QEvents.registerOneTimeListener(QEvents.Event.CONNECTION_AVAILABLE_EVENT, new QEvents.EventListener() {
                        @Override
                        public void onEvent(WeakReference<Object> data) {
                            restartPendingUploads();
                        }
                    });
                    VideoUploadInstance upload = VideoUploadInstance.getUploadForVideoId(video.getVid());
                    if (upload != null) {
                        upload.onUploadFailed();
                    }
                } else {
                    VideoAPI.reportMetadataPostError(callbackId);
                }
            }
        };
        QLog.i(TAG, "Uploading video: " + video.getVid());
        QNetworkCalls.postJSON(url, body, callback);
    }

    /**
     * Reloads the video from disk instead of taking the caller's object, then registers its chunks
     * with a new VideoUploadInstance and adds its id to the pending list before any chunk starts.
     */
    public static void parseAndUploadClips(JSONArray clipDescriptors, String videoId) {
        try {
            final Video video = Video.loadFromDisk(videoId);
            video.setUploadStatus(2);
            ArrayList<String> chunksToUpload = new ArrayList<String>(clipDescriptors.length());
            for (int i = 0; i < clipDescriptors.length(); i++) {
                JSONObject metadata = clipDescriptors.getJSONObject(i);
                String clipId = metadata.getString("clip_id");
                int chunk = metadata.getInt("chunk");
                // The key is clip id and chunk number joined with no separator, the same form
                // uploadClipChunk uses as the upload id, so both sides name a chunk identically.
                String key = clipId + chunk;
                chunksToUpload.add(key);
            }

            final VideoUploadInstance videoUploadInstance = new VideoUploadInstance(video, chunksToUpload);
            addToPendingUploads(videoId);

            // Each call adds another state listener, and each one forwards upload-start to the
            // instance created in that call.
            UploadService.addStateListener(new UploadService.StateListener() {
                @Override
                public void onUploadStart() {
                    videoUploadInstance.onUploadStart();
                }
            });

            for (int i = 0; i < clipDescriptors.length(); i++) {
                JSONObject metadata = clipDescriptors.getJSONObject(i);
                String hash = metadata.getString("clip_id");
                int chunkNum = metadata.getInt("chunk");
                Clip clip = Clip.getByHash(hash, false);
                uploadClipChunk(Quora.context, clip, clip.getHash(), chunkNum, videoId, videoUploadInstance);
            }
        } catch (JSONException e) {
            QLog.cl(TAG, e.getMessage(), e);
        }
    }

    private static void uploadClipChunk(final Context context, final Clip clip, final String clipHash, final int chunkNum,
                                        final String videoUuid, final VideoUploadInstance videoUploadInstance) {
        final String filePath = clip.toUploadString();
        try {
            long fileLength = clip.getFileLength();
            // For chunk 2 of a 10,485,760-byte file, startByte is 6,291,456 and endByte is
            // min(10,485,760, 12,582,912) = 10,485,760, so the last chunk is shorter than the
            // maximum.
            long startByte = MAX_CHUNK_SIZE * (chunkNum - 1);
            long endByte = Math.min(fileLength, startByte + MAX_CHUNK_SIZE);
            String endpoint = CLIP_ENDPOINT;

            String url = QHost.baseURLWithPath(endpoint);
            // This id also identifies the task in UploadService.getTaskList, which
            // onChunkUploadEnd compares against.
            final String uploadId = clipHash + chunkNum;
            MultipartUploadRequest request = new MultipartUploadRequest(context, uploadId, url)
                    .addFileToUpload(filePath, "file", null, null, startByte, endByte)
                    .addParameter("clip_id", clipHash)
                    .addParameter("chunk", chunkNum + "")
                    .setMaxRetries(MAX_RETRIES);

            request.setDelegate(new UploadStatusDelegate
                    () {
                @Override
                public void onProgress(Context context, UploadInfo uploadInfo) {
                    // Progress is reported per clip and chunk with the bytes uploaded so far for
                    // this chunk only.
                    videoUploadInstance.onProgress(clip.getHash(), chunkNum, uploadInfo.getUploadedBytes());
                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, Exception exception) {
                    // An error counts as the chunk ending, just like completion, so the metadata
                    // re-post asks the server which chunks are still missing instead of this code
                    // tracking failures.
                    QLog.cl(TAG, "Upload failed for: " + clipHash + " chunk: " + chunkNum + "exception: " + exception);
                    onChunkUploadEnd(videoUploadInstance, clipHash, chunkNum, videoUuid, uploadId);
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                    QLog.i(TAG, "Completed an upload for: " + clipHash + "chunk: " + chunkNum);
                    onChunkUploadEnd(videoUploadInstance, clipHash, chunkNum, videoUuid, uploadId);
                }

                @Override
                public void onCancelled(Context context, UploadInfo uploadInfo) {
                    // Cancellation does not go through onChunkUploadEnd, so no metadata re-post
                    // follows; the video reloaded from disk gets status 8 and is saved.
                    QLog.i(TAG, "Canceled an upload for: " + clipHash + "chunk: " + chunkNum);
                    Video video = Video.loadFromDisk(videoUuid);
                    videoUploadInstance.onUploadCanceled();
                    video.setUploadStatus(8);
                    video.saveToDisk();
                }
            });

            // The app's usual headers and user agent are copied onto the multipart request so
            // chunk posts carry the same request identity as the JSON calls.
            Map<String, String> headers = QRequest.appHeaders();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
            request.setCustomUserAgent(QRequest.userAgent());

            request.startUpload();
        } catch (Exception e) {
            // Any failure while building or starting the request is handled as the chunk ending,
            // with the upload id rebuilt in the same form, so the re-post check still runs.
            QLog.cl(TAG, e);
            onChunkUploadEnd(videoUploadInstance, clipHash, chunkNum, videoUuid, clipHash + chunkNum);
        }

    }

    /**
     * Serialized on completeLock so one ending chunk at a time updates the instance and decides
     * whether to re-post metadata.
     */
    private static void onChunkUploadEnd(VideoUploadInstance videoUploadInstance, String clipHash,
                                         int chunkNum, String videoUuid, String uploadId) {
        synchronized (completeLock) {
            videoUploadInstance.onChunkUploadEnd();
            Clip.getByHash(clipHash).alertChunkUploaded();
            Video video = Video.loadFromDisk(videoUuid);
            // The chunk that just ended may still be listed as a task while its delegate runs,
            // hence the case of a single task equal to this uploadId; with three chunks where one
            // is still running under another id, a re-post happens only if one of the other
            // conditions holds.
            List<String> taskList = UploadService.getTaskList();
            // Post the video metadata again once no other chunk upload is left running
            if (taskList.size() == 0 || (taskList.size() == 1 && taskList.get(0).equals(uploadId))
                    || videoUploadInstance.areAllChunksEnded() || !video.hasUnUploadedClips()) {
                uploadVideo(video, null);
            }
        }
    }

    private static void checkForClipsToDelete() {
        // The scan and request run on a new thread, so the connection listener returns without
        // waiting for them.
        Runnable checkForClipsRunnable = new Runnable() {
            @Override
            public void run() {
                checkForClipsToDeleteImpl();
            }
        };
        new Thread(checkForClipsRunnable).start();
    }

    private static void checkForClipsToDeleteImpl() {
        try {
            JSONObject body = new JSONObject();
            JSONArray uuids = new JSONArray();
            // Every locally stored video id is sent, and the server replies with the subset that
            // should be deleted on the device.
            Video[] videos = Video.getAllVideos(false);
            for (Video video : videos) {
                if (video != null) {
                    uuids.put(video.getVid());
                }
            }

            // With no local videos, no request is made.
            if (uuids.length() == 0) return; // Nothing for us to check
            body.put("uuids", uuids);

            String endpoint = CHECK_CLIP_ENDPOINT;
            QAsyncHTTPCallback callback = new QAsyncHTTPCallback() {
                @Override
                public void onSuccess(String responseString) {
                    try {
                        QLog.i(TAG, "deleting videos in response to server: " + responseString);
                        JSONObject responseObj = new JSONObject(responseString);
                        // The response must be an object with a uuids array; if it is missing, the
                        // JSONException below only logs it.
                        JSONArray clipsToDrop = responseObj.getJSONArray("uuids");
                        if (clipsToDrop != null) {
                            for (int i = 0; i < clipsToDrop.length(); i++) {
                                Video.deleteVideo(clipsToDrop.getString(i));
                            }
                        }
                    } catch (JSONException e) {
                        QLog.cl(TAG, e.getMessage());
                    }
                }

                @Override
                public void onFailure() {
                    QLog.cl(TAG, "Failed to check for clips to delete!");
                }
            };
            String url = QHost.baseURLWithPath(endpoint);
            QNetworkCalls.postJSON(url, body, callback);
        } catch (JSONException e) {
            QLog.cl(TAG, e);
        }
    }

    /**
     * Only stops uploads in the service; the persisted pending list is left untouched.
     */
    public static void cancelAllUploads() {
        UploadService.stopAllUploads();
    }

    /**
     * Synchronized on the class together with the other two pending-list methods, so their
     * read-modify-write of the stored array can't interleave; an id already present is not stored
     * twice.
     */
    private static synchronized void addToPendingUploads(String videoUuid) {
        try {
            JSONArray pendingUploads = QKeyValueStore.getJSONArray(PENDING_UPLOADS_KEY);
            pendingUploads = pendingUploads == null ? new JSONArray() : pendingUploads;
            boolean found = false;
            for (int i = 0; i < pendingUploads.length(); i++) {
                if (pendingUploads.getString(i).equals(videoUuid)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                pendingUploads.put(videoUuid);
                QKeyValueStore.setJSONArray(PENDING_UPLOADS_KEY, pendingUploads);
            }
        } catch (JSONException e) {
            QLog.cl(TAG, e);
        }
    }

    /**
     * Rebuilds the array without every copy of the id and writes it back only if the id was found;
     * a missing stored list is only logged.
     */
    private static synchronized void removeFromPendingUploads(String videoUuid) {
        try {
            JSONArray pendingUploads = QKeyValueStore.getJSONArray(PENDING_UPLOADS_KEY);
            if (pendingUploads == null) {
                 QLog.cl(TAG, new Exception("tried to remove video that's not pending"));
                return;
            }
            JSONArray newUploads = new JSONArray();
            boolean found = false;
            for (int i = 0; i < pendingUploads.length(); i++) {
                String uuid = pendingUploads.getString(i);
                if (uuid.equals(videoUuid)) {
                    found = true;
                } else {
                    newUploads.put(uuid);
                }
            }
            if (found) {
                QKeyValueStore.setJSONArray(PENDING_UPLOADS_KEY, newUploads);
            }
        } catch (JSONException e) {
            QLog.cl(TAG, e);
        }
    }

    /**
     * The stored list is cleared first, and ids come back into it through parseAndUploadClips when
     * the server still wants chunks; ids skipped here because an upload is running, or because the
     * video is missing on disk, are not written back by this method.
     */
    private static synchronized void restartPendingUploads() {
        try {
            JSONArray pendingUploads = QKeyValueStore.getJSONArray(PENDING_UPLOADS_KEY);
            QLog.i(TAG, "restarting pending video uploads: " + pendingUploads);
            if (pendingUploads == null) {
                return;
            }

            // Clear out the stored pending uploads so that we can re add them
            QKeyValueStore.remove(PENDING_UPLOADS_KEY);
            for (int i = 0; i < pendingUploads.length(); i++) {
                String uuid = pendingUploads.getString(i);
                // Skip videos whose upload is still running
                if (VideoUploadInstance.getUploadForVideoId(uuid) == null) {
                    Video video = Video.loadFromDisk(uuid);
                    if (video == null) {
                        QLog.cl(TAG, new Exception("Video not found when restarting upload!"));
                        continue;
                    }
                    // A null callbackId makes the server's answer drive chunk uploads here, so the
                    // video either re-enters the pending list or finishes.
                    VideoUploader.uploadVideo(video, null);
                }
            }
        } catch (JSONException e) {
            QLog.cl(TAG, e);
        }
    }
}
