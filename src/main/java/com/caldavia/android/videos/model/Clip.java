/*
 * Models one video clip, backed either by a local file or by a content Uri, along with its trim
 * history, upload progress and persisted record. Constructors read size, rotation and duration
 * through one shared MediaMetadataRetriever, and the duration sets a full-length trim. Trim edits
 * push the old trim onto an undo list and notify an optional listener. The record goes to a cached
 * DAO through a single background thread and is read back by hash. The hash is an MD5 of the video
 * id bytes followed by the clip contents; it is computed lazily and cached.
 */
package com.caldavia.android.videos.model;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.caldavia.android.Quora;
import com.caldavia.android.model.CachedGreenDao.CachedDao;
import com.caldavia.android.model.CachedGreenDao.ClipEntity;
import com.caldavia.android.model.CachedGreenDao.QGreenDao;
import com.caldavia.android.util.ImageUtil;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.videos.VideoUploader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video clip, backed either by a local file or by a content Uri (library upload), together with its trim state and upload progress.
 */
public class Clip {

	private static final String TAG = "Clip";

	/**
	 * One DAO shared by every clip; records are loaded and deleted by the clip's hash.
	 */
	private static CachedDao<ClipEntity> clipDao = QGreenDao.getCachedDao(ClipEntity.class);

	private final static String CLIPS_PREFIX = "clip__";
	private final static String CLIPS_LIST_KEY = "clips_list";
	private static final String URI_KEY = "uri";
	private static final String PATH_KEY = "path";
	private static final String PREV_STATE_KEY = "previousStates";
	private static final String IS_LIBRARY_UPLOAD_KEY = "isLibraryUpload";
	private final static String LENGTH_KEY = "length";
	private final static String CLIP_START_KEY = "start";
	private final static String CLIP_END_KEY = "end";
	private final static String UPLOADED_KEY = "uploaded_chunks";
	public final static String MD5_HASH_KEY = "id";
	private static final String VIDEO_ID_KEY = "videoId";
	private static final String CAMERA_USED_KEY = "camera_used";

	/**
	 * serialize writes these as "back", "front" and "unknown". The JSON constructor maps any other
	 * string, including a missing key, to UNKNOWN_FACING.
	 */
	public static final int UNKNOWN_FACING = 0;
	public static final int BACK_FACING = 1;
	public static final int FRONT_FACING = 2;

	public @interface CameraType {
	}

	/**
	 * Listener notified when the clip's trim changes. Registered with setClipChangeListener.
	 */
	public interface ClipChangeListener {

		/**
		 * Clip changed.
		 */
		public void onClipChanged();
	}

	private ClipChangeListener clipChangeListener;

	/**
	 * start and end use the same units as length, which is the retriever's duration in
	 * milliseconds. For example, start 500 and end 4000 give length 3500.
	 */
	public static class TrimState {

		public long start;
		public long end;

		public TrimState(long start, long end) {
			this.start = start;
			this.end = end;
		}

		/**
		 * Expects exactly the "start:end" form that serialize writes. A missing colon throws
		 * ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException; neither is
		 * caught here or by the JSON constructor.
		 */
		public static TrimState deserialize(String str) {
			String[] split = str.split(":");
			long start = Long.parseLong(split[0]);
			long end = Long.parseLong(split[1]);
			TrimState trim = new TrimState(start, end);
			return trim;
		}

		public long length() {
			return end - start;
		}

		public String serialize() {
			return start + ":" + end;
		}
	}

	/**
	 * A library upload: the Uri is the only source. parseMetadata sets the trim to the full
	 * duration before the first save is queued.
	 */
	public Clip(Uri uri, String videoId) {
		this.uri = uri;
		this.videoId = videoId;
		isLibraryUpload = true;
		cameraUsed = UNKNOWN_FACING;
		parseMetadata();
		previousStates = new ArrayList<TrimState>();
		saveClipToDisk();
	}

	/**
	 * isLibraryUpload keeps its field default of false, so the file is the source.
	 */
	public Clip(File file, String videoId, @CameraType int cameraUsed) {
		this.file = file;
		this.videoId = videoId;
		this.cameraUsed = cameraUsed;
		parseMetadata();
		previousStates = new ArrayList<TrimState>();
		saveClipToDisk();
	}

	public Clip(File file, String videoId) {
		this(file, videoId, UNKNOWN_FACING);
	}

	public Clip(JSONObject json) {
		this(json, true);
	}

	/**
	 * A missing required key throws JSONException, which is only logged, and any fields after it
	 * keep their defaults. Rotation, width and height are not stored in the JSON, so they are
	 * known only when parseMetadata is true.
	 */
	public Clip(JSONObject json, boolean parseMetadata) {
		try {
			if (json.has(VIDEO_ID_KEY)) {
				videoId = json.optString(VIDEO_ID_KEY);
			}

			isLibraryUpload = json.optBoolean(IS_LIBRARY_UPLOAD_KEY, false);

			// The flag decides which key is required: "uri" for library uploads, "path" otherwise.
			if (isLibraryUpload) {
				uri = Uri.parse(json.getString(URI_KEY));
			} else {
				file = new File(json.getString(PATH_KEY));
			}

			length = json.getLong(LENGTH_KEY);
			JSONArray list = json.getJSONArray(PREV_STATE_KEY);
			hash = json.getString(MD5_HASH_KEY);
			previousStates = new ArrayList<TrimState>(list.length());
			numUploadedChunks = json.optInt(UPLOADED_KEY, 0);
			String cameraUsedKey = json.optString(CAMERA_USED_KEY, "");
			if ("back".equals(cameraUsedKey)) {
				cameraUsed = BACK_FACING;
			} else if ("front".equals(cameraUsedKey)) {
				cameraUsed = FRONT_FACING;
			} else {
				cameraUsed = UNKNOWN_FACING;
			}
			for (int i = 0; i < list.length(); ++i) {
				previousStates.add(TrimState.deserialize(list.getString(i)));
			}

			if (parseMetadata) {
				parseMetadata();
			}

			// Done after parseMetadata on purpose, because parseMetadata resets curTrim to the
			// full duration and the stored trim must win.
			curTrim = new TrimState(json.getLong(CLIP_START_KEY), json.getLong(CLIP_END_KEY));
		} catch (JSONException e) {
			QLog.cl(TAG, e.getMessage(), e);
		}
	}

	/**
	 * The entity's undo list is used as is, not copied here.
	 */
	public Clip(ClipEntity clipEntity, boolean parseMetadata) {
		previousStates = clipEntity.getPreviousStates();
		isLibraryUpload = clipEntity.getIsLibraryUpload();
		length = clipEntity.getLength();
		numUploadedChunks = clipEntity.getNumUploadedChunks();
		hash = clipEntity.getHash();
		videoId = clipEntity.getVideoId();
		cameraUsed = clipEntity.getCameraUsed();

		if (isLibraryUpload) {
			uri = Uri.parse(clipEntity.getUri());
		} else {
			file = new File(clipEntity.getFilePath());
		}

		if (parseMetadata) {
			parseMetadata();
		}

		// Assigned last for the same reason as in the JSON constructor, so the stored trim
		// overrides the one set by parseMetadata.
		curTrim = clipEntity.getCurTrim();
	}

	private ArrayList<TrimState> previousStates;
	private TrimState curTrim;
	private int rotation;
	private int width;
	private int height;
	private long length;

	private boolean isLibraryUpload = false;
	private Uri uri;
	private File file;
	private int numUploadedChunks = 0;
	private @CameraType int cameraUsed;
	private String hash = null;
	private String videoId;

	/**
	 * Shared by all clips and created on first use. Each parseMetadata call points it at a new
	 * source before reading.
	 */
	private static MediaMetadataRetriever retriever;

	private static MediaMetadataRetriever getRetriever() {
		if (retriever == null) {
			retriever = new MediaMetadataRetriever();
		}
		return retriever;
	}

	/**
	 * Builds a clip from the given json and saves it to disk.
	 * 
	 * @param json
	 *            the json
	 */
	public static void overwriteClipOnDisk(JSONObject json) {
		new Clip(json).saveClipToDisk();
	}

	public static Clip getByHash(String clipHash) {
		return Clip.getByHash(clipHash, true);
	}

	/**
	 * With parseMetadata false the retriever is not touched, so rotation, width and height stay 0
	 * and only the stored fields are set.
	 */
	public static Clip getByHash(String clipHash, boolean parseMetadata) {
		ClipEntity clipEntity = clipDao.load(clipHash);

		if (clipEntity == null) {
			return null;
		}
		return new Clip(clipEntity, parseMetadata);
	}

	public void setClipChangeListener(ClipChangeListener listener) {
		this.clipChangeListener = listener;
	}

	public long getClipStart() {
		return curTrim.start;
	}

	/**
	 * No range check is made against length or the end. The old trim is kept for undoTrim and the
	 * listener is told, but nothing is saved to disk here.
	 */
	public void setClipStart(long newStart) {
		previousStates.add(curTrim);
		curTrim = new TrimState(newStart, curTrim.end);
		onClipChanged();
	}

	public long getClipEnd() {
		return curTrim.end;
	}

	public void setClipEnd(long newEnd) {
		previousStates.add(curTrim);
		curTrim = new TrimState(curTrim.start, newEnd);
		onClipChanged();
	}

	private void onClipChanged() {
		if (clipChangeListener != null) {
			clipChangeListener.onClipChanged();
		}
	}

	/**
	 * Each chunk queues a full save of the record, so progress survives a restart.
	 */
	public void alertChunkUploaded() {
		numUploadedChunks++;
		saveClipToDisk();
	}

	public String toUploadString() {
		if (isLibraryUpload) {
			return uri.toString();
		}
		return file.getPath();
	}

	/**
	 * getNumTotalChunks reads the current source size on every call, so this compares against live
	 * data.
	 */
	public boolean hasBeenUploaded() {
		return getNumTotalChunks() == numUploadedChunks;
	}

	public boolean hasUndoHistory() {
		return previousStates.size() > 0;
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty history, so check hasUndoHistory first. Unlike
	 * the setters, it does not notify the listener.
	 */
	public void undoTrim() {
		curTrim = previousStates.remove(previousStates.size() - 1);
	}

	/**
	 * A bad source or a missing key throws RuntimeException, because parsing a null value fails.
	 * curTrim is set after length but before rotation. So if the duration parses as 12000 but
	 * rotation is missing, length stays 12000 while curTrim falls back to 0..0.
	 */
	private void parseMetadata() {
		try {
			getRetriever().setDataSource(Quora.context, getUri());
			length = Long.parseLong(getRetriever().extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			curTrim = new TrimState(0, length);
			rotation = Integer.parseInt(getRetriever().extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

			width = Integer.parseInt(getRetriever().extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			height = Integer.parseInt(getRetriever().extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		} catch (RuntimeException e) {
			curTrim = new TrimState(0, 0);
			QLog.cl(TAG, e);
			return;
		}
	}

	/**
	 * Parses the thumbnail. File-backed clips are cropped to a square.
	 * 
	 * @param large
	 *            whether the large thumbnail kind is wanted
	 * @return the bitmap
	 */
	private Bitmap parseThumbnail(boolean large) {
		Bitmap thumb = ImageUtil.createVideoThumbnail(getUri(), large ? 2 : 3);
		// Only file-backed clips are cropped, using the square from QUtil.getSquareRect; library
		// thumbnails keep their shape.
		if (!isLibraryUpload) {
			Rect rect = QUtil.getSquareRect(thumb);
			thumb = Bitmap.createBitmap(thumb, rect.left, rect.top, rect.width(), rect.height());
		}
		return thumb;
	}

	public long getLength() {
		return length;
	}

	public long getTrimmedLength() {
		return curTrim.length();
	}

	public Uri getUri() {
		if (isLibraryUpload) {
			return uri;
		} else {
			return Uri.fromFile(file);
		}
	}

	/**
	 * For Uri clips the descriptor is opened only to test it and is always closed. Content that
	 * has gone or cannot be found reads as invalid.
	 */
	public boolean isValid() {
		if (isLibraryUpload) {
			try {
				ParcelFileDescriptor pfd = Quora.context.getContentResolver().openFileDescriptor(uri, "r");
				try {
					return pfd.getFileDescriptor().valid();
				} finally {
					closeQuietly(pfd);
				}
			} catch (FileNotFoundException e) {
				return false;
			}
		} else {
			return file.exists();
		}
	}

	public int getRotation() {
		return rotation;
	}

	public int getFileWidth() {
		return width;
	}

	public int getFileHeight() {
		return height;
	}

	/**
	 * A rotation of 90 or 270 swaps the axes: a 1920x1080 file rotated 90 shows 1080 wide and 1920
	 * tall.
	 */
	public int getDisplayedWidth() {
		return rotation % 180 == 0 ? width : height;
	}

	public int getDisplayedHeight() {
		return rotation % 180 == 0 ? height : width;
	}

	/**
	 * This is ceiling division of the byte size. Exactly 2*MAX_CHUNK_SIZE bytes gives 2 chunks,
	 * one byte more gives 3, and 0 bytes gives 0, so an empty or unreadable source counts as
	 * uploaded.
	 */
	public int getNumTotalChunks() {
		long length = getFileLength();
		// Uploads are split into 6 MB chunks
		if (length % VideoUploader.MAX_CHUNK_SIZE == 0) {
			return (int) (length / VideoUploader.MAX_CHUNK_SIZE);
		} else {
			return (int) (length / VideoUploader.MAX_CHUNK_SIZE) + 1;
		}
	}

	public long getFileLength() {
		if (isLibraryUpload) {
			try {
				ParcelFileDescriptor pfd = Quora.context.getContentResolver().openFileDescriptor(uri, "r");
				try {
					// ParcelFileDescriptor.getStatSize returns -1 when the size is unknown;
					// getNumTotalChunks then yields 1.
					return pfd.getStatSize();
				} finally {
					closeQuietly(pfd);
				}
			} catch (FileNotFoundException e) {
				return 0;
			}

		} else {
			return file.length();
		}
	}

	private static void closeQuietly(ParcelFileDescriptor pfd) {
		try {
			pfd.close();
		} catch (IOException e) {
			QLog.cl(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Reads the whole clip on first use, so it blocks. A call on the main thread is only logged
	 * and still runs.
	 */
	public String getHash() {
		if (hash == null) {
			if (QUtil.isOnMainThread()) {
				QLog.cl(TAG, "Get hash should not be called on the UI thread!", new Exception("Get hash called on main thread!"));
			}
			// The hash covers the video id followed by the clip contents
			InputStream inputStream = addVideoIdToInputStream(getInputStream());
			hash = QUtil.fileToMD5(inputStream);
		}
		return hash;
	}

	/**
	 * Because the video id comes first, the same file attached to two videos gets two different
	 * hashes. getBytes uses the platform default charset.
	 */
	private InputStream addVideoIdToInputStream(InputStream inputStream) {
		byte[] videoIdBytes = videoId.getBytes();
		List<InputStream> concatStreams = Arrays.asList(new ByteArrayInputStream(videoIdBytes), inputStream);
		SequenceInputStream concatStream = new SequenceInputStream(Collections.enumeration(concatStreams));
		return concatStream;
	}

	/**
	 * setVideoId does not clear the cached hash, so this call is needed for the hash to reflect a
	 * new id.
	 */
	public void updateHash() {
		hash = null;
		getHash();
	}

	/**
	 * Returns null when the source is missing or access is denied. The caller owns the returned
	 * stream and must close it.
	 */
	public InputStream getInputStream() {
		try {
			if (isLibraryUpload) {
				return Quora.context.getContentResolver().openInputStream(uri);
			} else {
				return new FileInputStream(file.getPath());
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
	}

	public File getFile() {
		if (isLibraryUpload) {
			throw new RuntimeException("tried to get file on Clip backed by Uri");
		}
		return file;
	}

	/**
	 * With serializeUploadState true, the output can be read back by the JSON constructor. With
	 * false, the source, progress and undo list are replaced by "num_chunks", and the constructor
	 * would fail on the missing keys. Both modes call getHash, which may read the whole clip.
	 */
	public JSONObject serialize(boolean serializeUploadState) {
		JSONObject json;
		try {
			json = new JSONObject();
			json.put(LENGTH_KEY, length);
			json.put(VIDEO_ID_KEY, videoId);
			if (serializeUploadState) {
				json.put(IS_LIBRARY_UPLOAD_KEY, isLibraryUpload);
				if (isLibraryUpload) {
					json.put(URI_KEY, uri.toString());
				} else {
					json.put(PATH_KEY, file.getPath());
				}
				json.put(UPLOADED_KEY, numUploadedChunks);
				JSONArray list = new JSONArray();
				for (TrimState part : previousStates) {
					list.put(part.serialize());
				}
				json.put(PREV_STATE_KEY, list);
			} else {
				json.put("num_chunks", getNumTotalChunks());
			}

			json.put(CLIP_START_KEY, curTrim.start);
			json.put(CLIP_END_KEY, curTrim.end);
			json.put(MD5_HASH_KEY, getHash());
			// A value outside the three constants is written as an empty string.
			String cameraUsedKey = "";
			switch (cameraUsed) {
			case BACK_FACING:
				cameraUsedKey = "back";
				break;
			case FRONT_FACING:
				cameraUsedKey = "front";
				break;
			case UNKNOWN_FACING:
				cameraUsedKey = "unknown";
				break;
			}
			json.put(CAMERA_USED_KEY, cameraUsedKey);
		} catch (JSONException e) {
			QLog.cl(TAG, e.getMessage(), e);
			return null;
		}
		return json;
	}

	/**
	 * One runnable per clip, reused by every save. It reads the fields when it runs, not when it
	 * is queued.
	 */
	private Runnable saveClipRunnable = new Runnable() {
		@Override
		public void run() {
			saveClipToDiskImpl();
		}
	};

	/**
	 * Static, so saves from all clips run one at a time on the same thread.
	 */
	private static final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Each call queues the save on a single background thread and returns at once; saves run in
	 * call order and the entity is built from the fields as they are when the save runs.
	 */
	public void saveClipToDisk() {
		saveExecutor.execute(saveClipRunnable);
	}

	/**
	 * Runs on the caller's thread, unlike saveClipToDisk.
	 */
	public void saveClipToDiskImpl() {
		ClipEntity clipEntity = new ClipEntity(this);
		clipDao.insertOrReplace(clipEntity);
	}

	/**
	 * Computes the hash first if it is not cached, which needs the source to be readable.
	 */
	public void deleteClipOnDisk() {
		clipDao.delete(getHash());
	}

	/**
	 * Gets the thumbnail loc.
	 * 
	 * @return the thumbnail loc
	 */
	private String getThumbnailLoc() {
		// The path depends on the hash, so a new hash points at a different thumbnail file.
		return ImageUtil.getImageDirectory() + File.separator + getHash() + "thumbnail.png";
	}

	/**
	 * Save large thumbnail to disk.
	 */
	public File saveLargeThumbnailToDisk() {
		// On any failure the partly written file is deleted and null is returned. The stream is
		// closed in every case.
		FileOutputStream out = null;
		File file = null;
		try {
			String filename = getThumbnailLoc();
			file = new File(filename);
			out = new FileOutputStream(filename);
			Bitmap bitmap = parseThumbnail(true);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			QLog.cl(TAG, e.getMessage(), e);
			if (file != null) {
				file.delete();
				file = null;
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				QLog.cl(TAG, e.getMessage(), e);
			}
		}
		return file;
	}

	/**
	 * Deletes the thumbnail, the stored clip entry and, for file-backed clips, the file.
	 */
	public void delete() {
		// The thumbnail path and the record key both come from getHash, which may read the clip,
		// so the clip file is deleted last.
		String thumbFileLocation = getThumbnailLoc();
		File thumbFile = new File(thumbFileLocation);
		thumbFile.delete();
		deleteClipOnDisk();
		if (!isLibraryUpload) {
			file.delete();
		}
	}

	/**
	 * Returns the live list, so changes to it alter the undo history.
	 */
	public ArrayList<TrimState> getPreviousStates() {
		return previousStates;
	}

	public boolean isLibraryUpload() {
		return isLibraryUpload;
	}

	public TrimState getCurTrim() {
		return curTrim;
	}

	public int getNumUploadedChunks() {
		return numUploadedChunks;
	}

	public String getVideoId() {
		return videoId;
	}

	/**
	 * Leaves the cached hash unchanged; call updateHash afterwards.
	 */
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public @CameraType
	int getCameraUsed() {
		return cameraUsed;
	}
}
