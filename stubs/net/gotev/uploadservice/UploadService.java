// Stand-in for UploadService of the forked android-upload-service (not served): runs each started
// MultipartUploadRequest on a thread of its own, tells the state listeners (on the main thread) as
// each upload starts, keeps the ids of the uploads under way (an upload leaves the list once its end
// has been told to its delegate) and cancels them all on stopAllUploads.
package net.gotev.uploadservice;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UploadService {
    public interface StateListener {
        void onUploadStart();
    }

    private static final Map<String, MultipartUploadRequest> tasks = new LinkedHashMap<>();
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    static final Handler mainThread = new Handler(Looper.getMainLooper());

    private UploadService() {
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static synchronized List<String> getTaskList() {
        return new ArrayList<>(tasks.keySet());
    }

    public static synchronized void stopAllUploads() {
        for (MultipartUploadRequest request : tasks.values()) {
            request.cancel();
        }
    }

    static synchronized void start(final MultipartUploadRequest request) {
        tasks.put(request.uploadId, request);
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                for (StateListener listener : stateListeners) {
                    listener.onUploadStart();
                }
            }
        });
        new Thread(request, "UploadService " + request.uploadId).start();
    }

    static synchronized void ended(MultipartUploadRequest request) {
        tasks.remove(request.uploadId);
    }
}
