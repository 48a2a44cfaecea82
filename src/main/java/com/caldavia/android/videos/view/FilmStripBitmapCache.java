/*
 * Caches video frames keyed by clip file name and millisecond time, and extracts missing frames on
 * a background thread. requestBitmap returns a cached entry or queues the request and returns
 * null; flush then starts a worker thread unless one is already running. The worker drains the
 * queue and collects times while consecutive requests name the same clip, so the retriever's data
 * source is set once per run of that clip, and stores each frame with the time it was added. The
 * queue and pending set are guarded by the instance monitor, and the processing flag by a separate
 * lock.
 */
package com.caldavia.android.videos.view;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;

import androidx.annotation.NonNull;

import com.caldavia.android.util.QLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class FilmStripBitmapCache {
    private static final String TAG = FilmStripBitmapCache.class.getSimpleName();

    /**
     * timeAdded is the wall-clock time in milliseconds when the frame was stored; the filmstrip
     * fades each thumbnail in from it.
     */
    public class ResultEntry {
        public Bitmap bitmap;
        public long timeAdded;

        public ResultEntry(Bitmap bitmap, long timeAdded) {
            this.bitmap = bitmap;
            this.timeAdded = timeAdded;
        }
    }

    private LruCache<String, ResultEntry> bitmapLruCache;
    private static FilmStripBitmapCache cacheInstance;
    /**
     * Measured in bytes, because sizeOf reports each bitmap's byte count.
     */
    private static final int DEFAULT_CACHE_SIZE = 30 * 1024 * 1024;

    private Object processLock = new Object();
    private boolean isProcessing = false;

    public FilmStripBitmapCache(int maxSize) {
        bitmapLruCache = new LruCache<String, ResultEntry>(maxSize) {
            @Override
            protected int sizeOf(String key, ResultEntry resultEntry) {
                // An entry whose frame could not be extracted holds a null bitmap and counts as
                // zero bytes, yet its presence still stops that clip and time from being queued
                // again.
                if (resultEntry.bitmap != null) {
                    return resultEntry.bitmap.getByteCount();
                }
                return 0;
            }
        };
    }

    public FilmStripBitmapCache() {
        this(DEFAULT_CACHE_SIZE);
    }

    /**
     * Created once under the class lock; the filmstrip view reaches the cache only through this
     * shared instance.
     */
    public static synchronized FilmStripBitmapCache getInstance() {
        if (cacheInstance == null) {
            cacheInstance = new FilmStripBitmapCache();
        }

        return cacheInstance;
    }

    /**
     * Never blocks: on a miss it queues the work and returns null, and the frame shows up in a
     * later call once a flush has let the worker store it.
     */
    public ResultEntry requestBitmap(File clip, long time) {
        ResultEntry cached = bitmapLruCache.get(getKey(clip, time));
        if (cached != null) {
            return cached;
        }
        enqueueBitmap(clip, time);
        return null;
    }

    /**
     * For example, a clip named a.mp4 at 4000 ms gives the key "a.mp4 4000"; only the name goes
     * into it, not the path.
     */
    private String getKey(File clip, long time) {
        return clip.getName() + " " + time;
    }

    private Queue<RequestEntry> queue = new LinkedList<>();
    /**
     * pendingRequestSet mirrors the queue so that a clip and time already waiting is not queued
     * twice; it depends on RequestEntry's equals and hashCode.
     */
    private Set<RequestEntry> pendingRequestSet = new HashSet<>();
    private void enqueueBitmap(File clip, long time) {
        synchronized (this) {
            RequestEntry entry = new RequestEntry(clip, time);
            if (!pendingRequestSet.contains(entry)) {
                queue.add(entry);
                pendingRequestSet.add(entry);
            }
        }
    }

    /**
     * isProcessing is set under processLock before the thread starts, so two flushes cannot both
     * start a worker.
     */
    public void flush() {
        if (queue.size() == 0) {
            return;
        }
        synchronized (processLock) {
            if (isProcessing) {
                return;
            }
            isProcessing = true;
        }
        new Thread(processRunnable).start();
    }

    private Runnable processRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                processQueue();
            } catch (RuntimeException e) {
                // A clip the retriever can't read or decode ends this run, and the next flush
                // starts a new worker.
                QLog.cl(TAG, e);
                synchronized (processLock) {
                    isProcessing = false;
                }
            }
        }
    };

    /**
     * Polls requests until the queue is empty or a file cannot be opened, then releases the
     * retriever and clears the processing flag.
     */
    private void processQueue() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        File currentClip = null;
        ArrayList<Long> times = new ArrayList<>();

        AssetFileDescriptor afd = null;
        ParcelFileDescriptor pfd = null;
        while (true) {
            RequestEntry retrieve;
            synchronized (this) {
                retrieve = queue.poll();
                pendingRequestSet.remove(retrieve);
            }

            // Once the queue runs dry or the next request names another clip, every time gathered
            // for the current clip is extracted before the data source changes.
            if (retrieve == null || (currentClip != null && !currentClip.equals(retrieve.clip))) {
                for (Long time : times) {
                    if (bitmapLruCache.get(getKey(currentClip, time)) != null) {
                        // no need to process
                        continue;
                    }
                    Bitmap bitmap = retriever.getFrameAtTime(time * 1000); // ms to us (microseconds)
                    // The stored entry may hold a null bitmap when the retriever finds no frame.
                    bitmapLruCache.put(getKey(currentClip, time), new ResultEntry(bitmap, System.currentTimeMillis()));
                }
                times = new ArrayList<>();
            }

            // The previous clip's descriptors are closed only after its frames have been
            // extracted.
            if (pfd != null && (retrieve == null || !currentClip.equals(retrieve.clip))) {
                try {
                    pfd.close();
                    afd.close();
                } catch (IOException e) {
                    QLog.cl(TAG, e);
                }
            }

            if (retrieve == null) {
                break;
            }

            // A new clip opens read-only, and the asset descriptor spans the whole file, from
            // offset 0 to its length.
            if (currentClip == null || !currentClip.equals(retrieve.clip)) {
                currentClip = retrieve.clip;

                try {
                    pfd = ParcelFileDescriptor.open(currentClip, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (FileNotFoundException e) {
                    QLog.cl(TAG, e);
                    // Ends the run: the polled request is dropped, while entries still queued wait
                    // for the next flush.
                    break;
                }
                afd = new AssetFileDescriptor(pfd, 0, retrieve.clip.length());
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            times.add(retrieve.time);
        }

        try {
            retriever.release();
        } catch (IOException e) {
            QLog.cl(TAG, e);
        }

        // Clearing the flag lets the next flush start a fresh worker.
        synchronized (processLock) {
            isProcessing = false;
        }
    }

    /**
     * Two requests are equal when they name the same file and the same time.
     */
    private class RequestEntry implements Comparable<RequestEntry> {
        public File clip;
        public long time;

        public RequestEntry(File clip, long time) {
            this.clip = clip;
            this.time = time;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof RequestEntry)) {
                return false;
            }

            RequestEntry o = (RequestEntry) obj;
            return clip.equals(o.clip) && time == o.time;
        }

        @Override
        public int hashCode() {
            // Hashes the clip's hash and the time joined as a string, so equal entries hash alike.
            return (clip.hashCode() + " " + time).hashCode();
        }

        @Override
        public int compareTo(@NonNull RequestEntry another) {
            return equals(another) ? 0 : -1;
        }
    }
}
