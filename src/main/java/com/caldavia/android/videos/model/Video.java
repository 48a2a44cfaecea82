package com.caldavia.android.videos.model;

import android.util.Base64;

import com.caldavia.android.model.CachedGreenDao.CachedDao;
import com.caldavia.android.model.CachedGreenDao.ClipEntity;
import com.caldavia.android.model.CachedGreenDao.QGreenDao;
import com.caldavia.android.model.CachedGreenDao.VideoEntity;
import com.caldavia.android.model.QEvents;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video is an ordered list of clips plus upload state, stored through videoDao under its vid.
 * Changes to the clip list or to any clip raise the version and save the video again.
 */
public class Video {

  public static final String CLIPS_KEY = "clips";
  public static final String VIDEO_ID_KEY = "vid";
  public static final String VERSION_KEY = "version";
  private static final String VIDEO_IS_LIBRARY_UPLOAD_KEY = "library_video";
  private static final String TAG = Video.class.getSimpleName();

  private static CachedDao<VideoEntity> videoDao = QGreenDao.getCachedDao(VideoEntity.class);

  // JSON properties only needed for internal video storage
  private static final String ADDED_TO_EDITOR_KEY = "added";
  private static final String UPLOAD_STATUS_KEY = "upload_status";
  private static final String VIDEO_UPLOAD_STARTED_KEY = "upload_start";
  private static final String VIDEO_UPLOAD_ENDED_KEY = "upload_end";

  // upload states for video
  public static final int NOT_STARTED = 1;
  public static final int UPLOADING = 2;
  public static final int UPLOADED = 4;
  public static final int UPLOAD_FAILED = 8;

  // listen to the changes in a video object
  public static interface VideoChangedListener {
    public void onVideoChanged();
  }

  // listen to when a video has been saved to disk
  public static interface VideoSavedToDisk {
    public void onVideoSaved();
  }

  private String vid;
  private int version;

  // the clips of this video, in order
  private ArrayList<Clip> clips;

  // clips no longer needed, deleted by deleteAllUnusedClips
  private ArrayList<Clip> toBeDeleted = new ArrayList<Clip>();

  /**
   * listen to the changes in a video object
   */
  private VideoChangedListener videoChangedListener;

  private boolean addedToEditor = false;
  // true if the video is a library upload
  private boolean isLibraryUpload = false;
  private int uploadStatus = NOT_STARTED;
  private long uploadStartedTime;
  private long uploadEndedTime;

  /**
   * Building from a stored entity neither saves nor broadcasts. Null clip entities are skipped,
   * and every loaded clip gets the change listener.
   */
  private Video(VideoEntity videoEntity, boolean loadClips) {
    this.vid = videoEntity.getVid();
    this.isLibraryUpload = videoEntity.getIsLibraryUpload();
    this.version = videoEntity.getVersion();
    this.addedToEditor = videoEntity.getAddedToEditor();
    this.uploadEndedTime = videoEntity.getUploadEndedTime();
    this.uploadStartedTime = videoEntity.getUploadStartedTime();
    this.uploadStatus = videoEntity.getUploadStatus();
    clips = new ArrayList<Clip>();
    if (loadClips) {
      for (ClipEntity clipEntity : videoEntity.getOrderedClips()) {
        if (clipEntity != null) {
          Clip clip = new Clip(clipEntity, true);
          addListenerToClip(clip);
          clips.add(clip);
        }
      }
    }
  }

  /**
   * Creating a video this way has side effects: it starts an asynchronous save and broadcasts
   * VIDEO_CREATED_EVENT.
   */
  public Video(String vid, int versionNumber) {
    clips = new ArrayList<>();
    this.vid = vid;
    this.version = versionNumber;
    this.saveToDisk();
    QEvents.broadcastEvent(QEvents.Event.VIDEO_CREATED_EVENT, this);
  }

  private Video(JSONObject obj, boolean loadClips) {
    deserialize(obj, loadClips);
  }

  public Video() {
    // The vid is a random UUID without dashes, so it is 32 hex characters, and the version starts
    // at 0.
    this(UUID.randomUUID().toString().replace("-", ""), 0);
  }

  private Video(JSONObject obj) {
    this(obj, true);
  }

  public static Video loadFromDisk(String vid) {
    return loadFromDisk(vid, true);
  }

  /**
   * This returns null both when no entity exists for the vid and when loading throws, so callers
   * must handle null.
   */
  public static Video loadFromDisk(String vid, boolean loadClips) {
    try {
      VideoEntity ve = videoDao.load(vid);
      if (ve == null) return null;
      return new Video(videoDao.load(vid), loadClips);
    } catch (Exception e) {
      QLog.cl(TAG, "failed to load video from disk!", e);
      return null;
    }
  }

  /**
   * The save is synchronous, so the stored entity has been replaced by the time this returns.
   */
  public static void overwriteVideoOnDisk(JSONObject videoObj) {
    new Video(videoObj).saveToDisk(false, null);
  }

  /** delete a video from disk. **/
  public static boolean deleteVideo(String vid) {
    Video toDelete = Video.loadFromDisk(vid);
    if (toDelete != null) {
      for (int i = 0; i < toDelete.numClips(); i += 1) {
        Clip clip = toDelete.clipAt(i);
        clip.delete();
      }
    }
    videoDao.delete(vid);
    return true;
  }

  public static synchronized Video[] getAllVideos() {
    return getAllVideos(true);
  }

  /**
   * Synchronized on the class, so concurrent calls to getAllVideos run one at a time. Other
   * methods do not take this lock.
   */
  public static synchronized Video[] getAllVideos(boolean loadClips) {
    List<VideoEntity> videoEntities = videoDao.loadAll();
    ArrayList<Video> videos = new ArrayList<Video>();
    for (VideoEntity videoEntity : videoEntities) {
      videos.add(new Video(videoEntity, loadClips));
    }
    return videos.toArray(new Video[videos.size()]);
  }

  /**
   * listen to the changes in a video object
   */
  public void setVideoChangedListener(VideoChangedListener videoChangedListener) {
    this.videoChangedListener = videoChangedListener;
  }

  /**
   * The clips array must hold clip hashes as written by serialize(true). The id, version, clips,
   * upload_status and added keys are required. A missing one stops parsing there, so later fields
   * keep their defaults and only the clips read so far are kept.
   */
  private void deserialize(JSONObject videoObj, boolean loadClips) {
    clips = new ArrayList<Clip>();
    try {
      vid = videoObj.getString(VIDEO_ID_KEY);
      isLibraryUpload = videoObj.optBoolean(VIDEO_IS_LIBRARY_UPLOAD_KEY, false);
      version = videoObj.getInt(VERSION_KEY);

      if (loadClips) {
        JSONArray clipsJSONArray = videoObj.getJSONArray(CLIPS_KEY);
        for (int i = 0; i < clipsJSONArray.length(); i += 1) {
          String clipHash = clipsJSONArray.getString(i);
          Clip clip = Clip.getByHash(clipHash);
          addListenerToClip(clip);
          clips.add(clip);
        }
      }
      uploadStatus = videoObj.getInt(UPLOAD_STATUS_KEY);
      addedToEditor = videoObj.getBoolean(ADDED_TO_EDITOR_KEY);
      uploadStartedTime = videoObj.optLong(VIDEO_UPLOAD_STARTED_KEY);
      uploadEndedTime = videoObj.optLong(VIDEO_UPLOAD_ENDED_KEY);
    } catch (JSONException e) {
      QLog.cl(TAG, e.getMessage(), e);
    }
  }

  /**
   * determine if a video is valid to upload: it has clips and all of them are valid.
   */
  public boolean isValid() {
    // A video with no clips is never valid.
    if (clips.size() == 0) {
      return false;
    }
    for (int i = 0; i < clips.size(); i++) {
      if (!clips.get(i).isValid()) {
        return false;
      }
    }
    return true;
  }

  /**
   * get this video's ID.
   */
  public String getVid() {
    return vid;
  }

  /**
   * Get the trimmed length of the entire video.
   */
  public long getVideoLength() {
    // For example, clips trimmed to 3000 and 2000 give 5000, in whatever unit
    // Clip.getTrimmedLength uses.
    long videoLength = 0;
    for (Clip clip : clips) {
      videoLength += clip.getTrimmedLength();
    }
    return videoLength;
  }

  /**
   * get this video's version.
   * This will increment every time a change is made to a video object
   */
  public int getVersion() {
    return version;
  }

  /**
   * Call whenever the video changes, such as adding a new clip, removing a clip, etc in order
   * to increment version and inform listeners
   */
  private void onVideoModified() {
    // The version goes up before the listener runs and before the save, so both see the new
    // number.
    version += 1;

    if (videoChangedListener != null) {
      videoChangedListener.onVideoChanged();
    }

    saveToDisk();
  }

  /**
   * add a clip to this video
   */
  public void addClip(Clip clip) {
    clips.add(clip);
    addListenerToClip(clip);
    onVideoModified();
  }

  /**
   * Any change to a clip goes through onVideoModified, which bumps this video's version and saves
   * it.
   */
  private void addListenerToClip(Clip clip) {
    clip.setClipChangeListener(new Clip.ClipChangeListener() {
      @Override
      public void onClipChanged() {
        onVideoModified();
      }
    });
  }

  /**
   * Clearing the list after deleting means a second call deletes nothing again.
   */
  public void deleteAllUnusedClips() {
    for (Clip clip : toBeDeleted) {
      clip.delete();
    }
    toBeDeleted.clear();
  }

  /**
   * Throws IndexOutOfBoundsException unless 0 <= i < numClips().
   */
  public Clip clipAt(int i) {
    return clips.get(i);
  }

  public int numClips() {
    return clips.size();
  }

  /**
   * Construct a JSON object from this video, or null if serialization fails.
   */
  public JSONObject serialize(boolean forStorage) {
    try {
      JSONObject withoutOrigination = new JSONObject();

      withoutOrigination.put(VIDEO_ID_KEY, vid);
      withoutOrigination.put(VERSION_KEY, version);
      withoutOrigination.put(VIDEO_IS_LIBRARY_UPLOAD_KEY, isLibraryUpload);

      JSONArray clipArray = new JSONArray();

      // for storage only the clip hashes are kept, otherwise the full clips
      for (Clip aClip : clips) {
        if (forStorage) {
          clipArray.put(aClip.getHash());
        } else {
          clipArray.put(aClip.serialize(forStorage));
        }
      }

      // attributes only stored in JSON when serializing for storage
      if (forStorage) {
        withoutOrigination.put(ADDED_TO_EDITOR_KEY, addedToEditor);
        withoutOrigination.put(UPLOAD_STATUS_KEY, uploadStatus);
        // timestamps for when uploads started and stopped
        withoutOrigination.put(VIDEO_UPLOAD_STARTED_KEY, uploadStartedTime);
        withoutOrigination.put(VIDEO_UPLOAD_ENDED_KEY, uploadEndedTime);
      }

      withoutOrigination.put(CLIPS_KEY, clipArray);
      return withoutOrigination;
    } catch (JSONException e) {
      QLog.cl(TAG, "failure serializing video", e);
    }
    return null;
  }

  public void saveToDisk() {
    saveToDisk(true, null);
  }

  /**
   * Each asynchronous save starts its own thread, so quick successive saves may finish in any
   * order. The callback runs on the saving thread when async and on the caller's thread otherwise.
   */
  public void saveToDisk(boolean async, VideoSavedToDisk callback) {
    if (async) {
      Thread videoSavingThread = new Thread(new SaveToDiskRunnable(callback));
      videoSavingThread.start();
    } else {
      saveToDiskImpl(callback);
    }
  }

  class SaveToDiskRunnable implements Runnable {
    VideoSavedToDisk mCallback;
    SaveToDiskRunnable(VideoSavedToDisk callback) {
      this.mCallback = callback;
    }
    @Override
    public void run() {
      saveToDiskImpl(mCallback);
    }
  }

  /**
   * Save a video object to disk and notify the callback, if any.
   */
  private void saveToDiskImpl(VideoSavedToDisk callback) {
    // The entity is built when this runs, so an async save stores the state at that moment, not at
    // the time of the call.
    videoDao.insertOrReplace(new VideoEntity(this));
    if (callback != null) callback.onVideoSaved();
  }

  public boolean hasUnUploadedClips() {
    for (Clip clip : clips) {
      if (!clip.hasBeenUploaded()) {
        return true;
      }
    }
    return false;
  }

  public String getThumbnailEncoded() {
    // With no clips, or if saving or reading the thumbnail fails, the result is
    // "data:image/png;base64,null".
    String thumbnailEncoded = "null";
    if (this.numClips() > 0) {
      try {
        File thumbnail = this.clipAt(0).saveLargeThumbnailToDisk();
        if (thumbnail != null) {
          thumbnailEncoded = Base64.encodeToString(QUtil.readFile(thumbnail), Base64.DEFAULT);
        }
      } catch (IOException e) {
        QLog.cl(TAG, e);
      }
    }
    return "data:image/png;base64," + thumbnailEncoded;
  }

  public int getUploadStatus() {
    return uploadStatus;
  }

  public void setUploadStatus(int newUploadStatus) {
    // Setting the current status again is a no-op. Status changes never bump the version or notify
    // the listener.
    if (newUploadStatus == uploadStatus) {
      return;
    }
    // Only UPLOADED and UPLOADING stamp a time. NOT_STARTED and UPLOAD_FAILED leave both
    // timestamps as they were.
    if (newUploadStatus == UPLOADED) {
      uploadEndedTime = System.currentTimeMillis();
    } else if (newUploadStatus == UPLOADING) {
      uploadStartedTime = System.currentTimeMillis();
    }

    // update whether an upload is finished, in progress or not started
    uploadStatus = newUploadStatus;
    this.saveToDisk();
  }

  /**
   * Get the upload state of this video. Useful for UI.
   * 0 if not added to the editor or the status is unknown.
   */
  public int getState() {
    if (addedToEditor) {
      if (uploadStatus == NOT_STARTED) {
        return 1;
      } else if (uploadStatus == UPLOADING) {
        return 2;
      } else if (uploadStatus == UPLOADED) {
        return 3;
      } else if (uploadStatus == UPLOAD_FAILED) {
        return 4;
      }
    }
    return 0;
  }

  /**
   * The video is saved only on the first call. Later calls do nothing.
   */
  public void setAddedToEditor() {
    if (!addedToEditor) {
      addedToEditor = true;
      this.saveToDisk();
    }
  }

  public boolean getAddedToEditor() {
    return addedToEditor;
  }

  /**
   * The new value is not stored until the next save.
   */
  public void setIsLibraryUpload(boolean isLibraryUpload) {
    this.isLibraryUpload = isLibraryUpload;
  }

  /**
   * This returns the live list. Clips added through it get no listener and do not bump the
   * version.
   */
  public ArrayList<Clip> getClips() {
    return clips;
  }

  public boolean isLibraryUpload() {
    return isLibraryUpload;
  }

  public long getUploadStartedTime() {
    return uploadStartedTime;
  }

  public long getUploadEndedTime() {
    return uploadEndedTime;
  }
}
