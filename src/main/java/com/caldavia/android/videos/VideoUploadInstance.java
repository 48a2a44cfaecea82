/*
 * Tracks the progress of one video upload sent as per-clip chunks and mirrors it in a system
 * notification. A static map keyed by video id holds each instance from construction until it
 * completes, fails or is canceled, so other code can find it with getUploadForVideoId. The
 * constructor treats chunks absent from the pending list as done and credits their bytes;
 * onProgress then adds per-chunk byte deltas, onChunkUploadEnd counts finished chunks, and
 * areAllChunksEnded compares that count with the total. onUploadStart has to run before
 * onProgress, onUploadComplete or onUploadCanceled, because it creates the notification builder
 * and manager they use.
 */
package com.caldavia.android.videos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.components.activities.QuoraActivity;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.videos.model.Clip;
import com.caldavia.android.videos.model.Video;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class VideoUploadInstance {
    private static final String TAG = VideoUploadInstance.class.getSimpleName();
    /**
     * Registry of running uploads, one per video id; a new instance for the same id replaces the
     * earlier one.
     */
    private static HashMap<String, VideoUploadInstance> currentUploads = new HashMap<>();
    private Video video;
    private NotificationCompat.Builder notification;
    private NotificationManager notificationManager;
    private int notificationId;
    /**
     * Chunks already done at construction plus one for each onChunkUploadEnd call.
     */
    private int endedChunks;
    private long uploadedBytes;
    private long totalBytes;
    private int totalChunks;
    //maps clip.getHash() + chunkIndex to bytes already uploaded
    private Map<String, Long> uploadedBytesPerClip = new HashMap<>();

    /**
     * Tracks the upload progress of the given video and registers it as a current upload
     * @param video The video being uploaded
     * @param chunksToUpload Chunk keys (clip hash followed by 1-based part number) still to upload
     */
    public VideoUploadInstance(Video video, List<String> chunksToUpload) {
        // A set gives constant-time lookups in the per-chunk loop below.
        Set<String> chunksToUploadSet = new HashSet<>();
        chunksToUploadSet.addAll(chunksToUpload);

        this.video = video;
        for (int i = 0; i < video.numClips(); i++) {
            Clip clip = video.clipAt(i);

            int clipChunks = clip.getNumTotalChunks();
            long clipBytes = clip.getFileLength();

            totalChunks += clipChunks;
            totalBytes += clipBytes;

            for (int j = 0; j < clipChunks; j++) {
                // Key is the clip hash followed by the 1-based part number, the same format
                // onProgress builds.
                String chunkKey = clip.getHash() + (j + 1);
                if (!chunksToUploadSet.contains(chunkKey)) {
                    // chunks are 6 MiB, the last one of a clip holds the remainder
                    if (j != clipChunks - 1) {
                        uploadedBytes += VideoUploader.MAX_CHUNK_SIZE;
                    } else {
                        // Example: a file 2.5 chunk sizes long has 3 chunks; the first two credit
                        // MAX_CHUNK_SIZE each and the last the remaining half chunk.
                        uploadedBytes += clipBytes % VideoUploader.MAX_CHUNK_SIZE;
                    }

                    endedChunks++;
                }
            }
        }

        QLog.i(TAG, "new upload, already uploaded bytes: " + uploadedBytes + " uploaded chunks: "
                + endedChunks + " total bytes: " + totalBytes);

        currentUploads.put(video.getVid(), this);
    }

    public static VideoUploadInstance getUploadForVideoId(String vid) {
        // Returns null when no upload is registered for the id.
        return currentUploads.containsKey(vid) ? currentUploads.get(vid) : null;
    }

    public int getTotalChunks() {
        return totalChunks;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public int getEndedChunks() {
        return endedChunks;
    }

    /**
     * Initialized the android notification area bar
     */
    public void onUploadStart() {
        notificationManager = (NotificationManager) Quora.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(Quora.context);
        createNotification();
    }

    private void createNotification() {
        // Derived from the video id so every progress update replaces the same notification;
        // completion posts under this id plus one.
        notificationId = video.getVid().hashCode();
        Resources resources = Quora.context.getResources();
        notification.setContentTitle(resources.getString(R.string.video_uploading))
                .setSmallIcon(R.drawable.logomark)
                .setColor(QUtil.getColor(resources, R.color.quora_red))
                .setProgress(100, 0, false)
                .setOngoing(false);

        Notification notificationToSend = notification.build();
        notificationManager.notify(notificationId, notificationToSend);
    }

    /**
     * Update the progress bar of the notification
     * @param clipHash the progressing chunk clip hash
     * @param clipPartNum The progressing chunk part num
     * @param loadedBytes How many bytes have been uploaded from this chunk
     */
    public synchronized void onProgress(String clipHash, int clipPartNum, long loadedBytes) {
        // Same key format as the constructor uses for pending chunks.
        String chunkHash = clipHash + clipPartNum;

        if (!uploadedBytesPerClip.containsKey(chunkHash)) {
            uploadedBytesPerClip.put(chunkHash, 0L);
        }

        // loadedBytes is cumulative for the chunk, so only the change since the last report is
        // added: reports of 1000 then 2500 add 1000 and then 1500, and a repeated value adds
        // nothing.
        long prevClipLoadedBytes = uploadedBytesPerClip.get(chunkHash);
        uploadedBytesPerClip.put(chunkHash, loadedBytes);

        uploadedBytes += loadedBytes - prevClipLoadedBytes;

        Resources resources = Quora.context.getResources();
        // Integer percent of all bytes, for example 30 MB of 120 MB gives 25.
        int progress = (int) ((uploadedBytes * 100) / totalBytes);
        notification.setContentTitle(resources.getString(R.string.video_uploading)
                + " (" + progress + "%)")
                .setSmallIcon(R.drawable.logomark)
                .setColor(QUtil.getColor(resources, R.color.quora_red))
                .setProgress(100, progress, false)
                .setOngoing(false);

        Notification notificationToSend = notification.build();

        notificationManager.notify(notificationId, notificationToSend);
    }

    /**
     * Update the uploading chunks counter
     */
    public synchronized void onChunkUploadEnd() {
        endedChunks++;
    }

    public synchronized boolean areAllChunksEnded() {
        return endedChunks == totalChunks;
    }

    /**
     * Creates the upload complete notification
     */
    public synchronized void onUploadComplete() {
        Resources resources = Quora.context.getResources();

        Intent notificationIntent = new Intent(Quora.context, QuoraActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction("com.caldavia.android.VIEW_NOTIFICATION");
        // A random request code gives a separate PendingIntent instead of updating an existing
        // matching one.
        int requestCode = new Random().nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity(Quora.context, requestCode,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentTitle(resources.getString(R.string.video_upload_compete))
                .setContentText(resources.getString(R.string.video_processing))
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.logomark)
                .setColor(QUtil.getColor(resources, R.color.quora_red))
                .setProgress(0, 0, false)
                .setAutoCancel(true)
                .setOngoing(false);
        //make sure the 'uploading' notification is not in place anymore
        notificationManager.cancel(notificationId);
        // Posted under a separate id so it survives the cancel above; auto-cancel removes it when
        // tapped.
        notificationManager.notify(notificationId + 1, notification.build());
        currentUploads.remove(video.getVid());
    }

    public synchronized void onUploadFailed() {
        // Only unregisters the upload; the notification keeps its last progress state.
        currentUploads.remove(video.getVid());
    }

    /**
     * Replaces the uploading notification with a failure message
     */
    public synchronized void onUploadCanceled() {
        currentUploads.remove(video.getVid());
        Resources resources = Quora.context.getResources();
        notification.setContentTitle(resources.getString(R.string.video_upload_failed))
                .setSmallIcon(R.drawable.logomark)
                .setColor(QUtil.getColor(resources, R.color.quora_red))
                .setProgress(0, 0, false)
                .setAutoCancel(true)
                .setOngoing(false);

        // Reuses the progress id, so the failure message replaces the uploading notification in
        // place.
        notificationManager.notify(notificationId, notification.build());
    }
}
