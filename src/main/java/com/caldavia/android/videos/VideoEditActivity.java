/*
 * Hosts a screen for recording and editing a Video made of Clips, and returns the outcome to the
 * caller through a result Intent. onCreate picks the video from saved state, from intent extras or
 * as a fresh one, and snapshots its serialized form as a baseline. It then builds the views and
 * hands control to a VideoViewMode backed by a VideoPlayer. Each pause saves the video to disk
 * until a result is submitted. Back presses go to the popover menu, then the view mode, then a
 * cancel prompt that can revert the disk copy to the baseline. Instance state keeps the baseline,
 * the edit flag and the video id, so a recreated activity resumes against the same starting point.
 */
package com.caldavia.android.videos;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caldavia.android.R;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.managers.QPopoverMenuManager;
import com.caldavia.android.model.ContainerUIState;
import com.caldavia.android.pages.impl.PagesManager;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.MetricsUtil;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.ScreenUtil;
import com.caldavia.android.videos.model.Clip;
import com.caldavia.android.videos.model.Video;
import com.caldavia.android.videos.modes.VideoViewMode;
import com.caldavia.android.videos.view.VideoDimensions;
import com.caldavia.android.videos.view.VideoViewReferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoEditActivity extends QBaseActivity {
	private static final String TAG = "VideoEditActivity";

	//Bundle keys and extras
	public static final String VIDEO_ID_EXTRA = "videoId";
	/**
	 * Optional int extra; when it is absent the default -1 means any version found on disk is
	 * accepted.
	 */
	public static final String VIDEO_VERSION_EXTRA = "videoVersion";
	/**
	 * Uses the same "videoId" string as the intent extra, but is read from the saved-instance
	 * bundle rather than the extras.
	 */
	private static final String VIDEO_ID_BUNDLE_KEY = VIDEO_ID_EXTRA;
	public static final String VIEW_ONLY_EXTRA = "viewOnly";
	/**
	 * The delete flag is always put in the result; length and version are added only when the
	 * video is kept.
	 */
	public static final String DELETE_EXTRA_RESULT = "delete";
	public static final String VIDEO_ID_EXTRA_RESULT = "videoIdRes";
	public static final String LENGTH_EXTRA_RESULT = "length";
	public static final String LIBRARY_EXTRA_RESULT = "libraryUpload";
	public static final String VERSION_EXTRA_RESULT = "version";
	public static final String VIDEO_HEIGHT_EXTRA_RESULT  = "videoHeight";
	public static final String VIDEO_WIDTH_EXTRA_RESULT = "videoWidth";

	//Bundle keys
	private static final String VIDEO_BUNDLE_KEY = "video";
	/**
	 * Holds clipsInitial as a JSON string, next to VIDEO_BUNDLE_KEY which holds videoInitial.
	 */
	private static final String CLIP_BUNDLE_KEY = "clips";
	private static final String IS_EDIT_BUNDLE_KEY = "isEdit";

	/**
	 * True when the screen opened an existing video, one that had clips or needed a download; it
	 * decides which cancel options appear.
	 */
	private boolean isEdit;
	private boolean needsDownload = false;
	/**
	 * Set by returnToEditor so onPause stops saving once the video has been returned, deleted or
	 * reverted.
	 */
	private boolean hasSubmitted;
	private VideoViewMode viewMode;
	private VideoPlayer videoPlayer;
	private Video video;
	private VideoViewReferences views;
	private int lastNumClips = 0;

	/**
	 * Millisecond time of the last viewMode.show(); starting at -1 lets the first call pass the
	 * 300 ms gap check.
	 */
	private long lastModeChange = -1;

	/**
	 * Baseline snapshot used both for reverting on discard and for detecting an unchanged version
	 * in showCancelPrompt.
	 */
	private JSONObject videoInitial;
	private JSONArray clipsInitial;

	/**
	 * Order matters: setupVideo must run before setupIsEdit and initializeInitialState, which both
	 * read video, and views must exist before the label, modes and buttons are set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Setup
		setupVideo(savedInstanceState);
		setupIsEdit(savedInstanceState);
		initializeInitialState(savedInstanceState);

		//Views
		setContentView(R.layout.activity_video);
		setPagesManager(new PagesManager(this, null, null));
		views = new VideoViewReferences(this);
		setHeightToScreenWidth(views.videoPlayerRecorderContainer);
		setupClipRecyclerView();
		updateVideoLengthLabel();
		setupModes();
		setupButtons();
		setupListeners();
	}

	private void setupListeners() {
		// Posted so it runs after layout; before layout getHeight and getBottom would return 0.
		views.videoPlayerRecorderContainer.post(new Runnable() {
			@Override
			public void run() {
				adjustHeightsBasedOnScreenSize();
			}
		});

		// Keeps the duration label and the done button in step with every change to the video.
		video.setVideoChangedListener(new Video.VideoChangedListener() {
			@Override
			public void onVideoChanged() {
				if (video.numClips() != lastNumClips) {
					lastNumClips = video.numClips();
				}
				updateVideoLengthLabel();
				views.doneButton.setVisibility(video.numClips() > 0 ? View.VISIBLE : View.GONE);
			}
		});

	}

	/**
	 * A saved flag wins, so a recreated activity keeps its original mode even after clips were
	 * added.
	 */
	private void setupIsEdit(Bundle bundle) {
		if (bundle != null && bundle.containsKey(IS_EDIT_BUNDLE_KEY)) {
			isEdit = bundle.getBoolean(IS_EDIT_BUNDLE_KEY);
		} else {
			// Example: a new Video() with no clips and no pending download gives false, which is
			// create mode.
			isEdit = video.numClips() != 0 || needsDownload;
		}
	}

	private void updateVideoLengthLabel() {
		views.durationView.setText(QUtil.timeToString(video.getVideoLength()));
	}

	private void setupClipRecyclerView() {
	}

	private void adjustHeightsBasedOnScreenSize() {
		View content = findViewById(R.id.main_content);

		// Space left inside main_content below the square player container.
		float deviceHeight = content.getHeight() - views.videoPlayerRecorderContainer.getBottom();

		// Below 180 dp, VideoDimensions is switched to small sizes and the controls below the
		// player are shrunk. Later getters read that static switch, so it must be set before the
		// sizes below are computed.
		if (deviceHeight < MetricsUtil.INSTANCE.dpToPx(180)) {
			VideoDimensions.setUseSmallSizes(true);

			View backToRecord = findViewById(R.id.back_to_record_wrapper);
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) backToRecord.getLayoutParams();
			marginParams.height = VideoDimensions.getBackToRecordHeight();
			backToRecord.setLayoutParams(marginParams);

			TextView backToRecordText = (TextView) findViewById(R.id.back_to_record_text);
			backToRecordText.setTextSize(13);

			View trimClipImage = findViewById(R.id.trim_clips_image);
			View deleteClipImage = findViewById(R.id.delete_clips_image);
			int imageSize = VideoDimensions.getPreviewImageSize();

			ViewGroup.LayoutParams layoutParams = trimClipImage.getLayoutParams();
			layoutParams.height = imageSize;
			layoutParams.width = imageSize;
			trimClipImage.setLayoutParams(layoutParams);

			layoutParams = deleteClipImage.getLayoutParams();
			layoutParams.width = imageSize;
			layoutParams.height = imageSize;
			deleteClipImage.setLayoutParams(layoutParams);

			for (int id: new int[]{R.id.play_pause_button_inline, R.id.time_label}) {
				View v = findViewById(id);
				layoutParams = v.getLayoutParams();
				layoutParams.width = VideoDimensions.getClipStripHeight();
				layoutParams.height = VideoDimensions.getClipStripHeight();
				v.setLayoutParams(layoutParams);
			}

			View centerView = findViewById(R.id.center_dark_marker);
			marginParams = (ViewGroup.MarginLayoutParams) centerView.getLayoutParams();
			marginParams.topMargin = MetricsUtil.INSTANCE.dpToPx(5);
			marginParams.bottomMargin = MetricsUtil.INSTANCE.dpToPx(5);
			centerView.setLayoutParams(marginParams);

			View trimSelectView = findViewById(R.id.trim_select_view);
			marginParams = (ViewGroup.MarginLayoutParams) trimSelectView.getLayoutParams();
			marginParams.height = VideoDimensions.getClipHeight() + MetricsUtil.INSTANCE.dpToPx(6);
			// Centers the trim selection in the clip strip; ceil on top and floor on bottom absorb
			// an odd half pixel. For example, a strip of 50 and a height of 45 give diff 2.5, so
			// top 3 and bottom 2.
			double diff = (VideoDimensions.getClipStripHeight() - marginParams.height) / 2f;
			marginParams.topMargin = (int) Math.ceil(diff);
			marginParams.bottomMargin = (int) Math.floor(diff);
			marginParams.leftMargin = VideoDimensions.getClipStripHeight();
			marginParams.rightMargin = VideoDimensions.getClipStripHeight();
			trimSelectView.setLayoutParams(marginParams);
		} else {
			VideoDimensions.setUseSmallSizes(false);
		}

		// What remains after the clip strip is used to center the record and retake controls;
		// backToRecordY is the height above the back-to-record bar.
		deviceHeight -= VideoDimensions.getClipStripHeight();
		float backToRecordY = deviceHeight - VideoDimensions.getBackToRecordHeight();

		View recordButton = findViewById(R.id.record_button);
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) recordButton.getLayoutParams();
		// Example: deviceHeight 300 and a record button of 80 give margin 110, so topMargin is the
		// strip height plus 110.
		int margin = (int) ((deviceHeight - VideoDimensions.getRecordButtonSize()) / 2f);
		marginParams.topMargin = VideoDimensions.getClipStripHeight() + margin;
		recordButton.setLayoutParams(marginParams);

		View retake = findViewById(R.id.retake);
		marginParams = (ViewGroup.MarginLayoutParams) retake.getLayoutParams();
		margin = (int) ((deviceHeight - VideoDimensions.getRetakeAreaSize()) / 2f);
		marginParams.topMargin = VideoDimensions.getClipStripHeight() + margin;
		retake.setLayoutParams(marginParams);

		Button button = (Button) retake;
		Drawable[] compoundDrawables = button.getCompoundDrawables();

		// SRC_IN keeps each drawable's shape but replaces its color with the grey icon tint.
		for (Drawable d : compoundDrawables) {
			if (d != null) {
				d.setColorFilter(new PorterDuffColorFilter(
						QUtil.getColor(getResources(), R.color.video_icon_grey), PorterDuff.Mode.SRC_IN));
			}
		}

		View trimClipButton = findViewById(R.id.trim_clips_button);
		View deleteClipButton = findViewById(R.id.delete_clips_button);

		marginParams = (ViewGroup.MarginLayoutParams) trimClipButton.getLayoutParams();
		ViewGroup.MarginLayoutParams marginParams2 = (ViewGroup.MarginLayoutParams) deleteClipButton.getLayoutParams();

		// Both preview buttons share one top margin that centers them in the area above the
		// back-to-record bar.
		marginParams.topMargin = marginParams2.topMargin =
				(int) ((backToRecordY - VideoDimensions.getPreviewButtonSize()) / 2f);

		trimClipButton.setLayoutParams(marginParams);
		deleteClipButton.setLayoutParams(marginParams2);
	}

	private void setupButtons() {
		views.inlinePlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activated state is read as playing, so a click pauses; otherwise it resumes.
				if (v.isActivated()) {
					videoPlayer.pause();
				} else {
					videoPlayer.resume();
				}
			}
		});

		views.doneButton.setVisibility(video.numClips() > 0 ? View.VISIBLE : View.GONE);
		views.doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToEditor(true);
			}
		});
	}

	private void setupModes() {
		videoPlayer = new VideoPlayer(this);
		viewMode = new VideoViewMode(video, videoPlayer, this, views);

		// A show() within 300 ms of the previous one is skipped.
		long time = System.currentTimeMillis();
		if (time - lastModeChange < 300) {
			return;
		}
		lastModeChange = time;

		viewMode.show();
	}

	public QPopoverMenuManager getActionSheetManager() {
		return getPagesManager().getPopoverMenuManager();
	}

	/**
	 * Left empty, so container UI state changes have no effect on this screen.
	 */
	@Override
	public void setContainerUIState(ContainerUIState state, QWebViewController qwvc) {
	}

	//Loads the video from the saved state or extras, or creates a new one
	private void setupVideo(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		// Priority order: saved instance state, then intent extras, then a brand-new video.
		if (savedInstanceState != null && savedInstanceState.containsKey(VIDEO_ID_BUNDLE_KEY)) {
			String videoId = savedInstanceState.getString(VIDEO_ID_BUNDLE_KEY);
			video = Video.loadFromDisk(videoId);
		} else if (extras != null && extras.containsKey(VIDEO_ID_EXTRA)) {
			String videoId = extras.getString(VIDEO_ID_EXTRA);
			int version =  extras.getInt(VIDEO_VERSION_EXTRA, -1);
			video = Video.loadFromDisk(videoId);
			// The disk copy is replaced when it is missing or when a requested version differs.
			// needsDownload then makes setupIsEdit choose edit mode.
			if (video == null || (version != -1 && video.getVersion() != version)) {
				video = new Video(videoId, version);
				needsDownload = true;
			}
		} else {
			video = new Video();
		}
	}

	//Here video should be set and valid
	private void initializeInitialState(Bundle bundle) {
		// On a restore the earlier baseline is reused; a parse failure is only logged and leaves
		// that field unset.
		if (bundle != null && bundle.containsKey(VIDEO_BUNDLE_KEY)) {
			try {
				videoInitial = new JSONObject(bundle.getString(VIDEO_BUNDLE_KEY));
				clipsInitial = new JSONArray(bundle.getString(CLIP_BUNDLE_KEY));
			} catch (JSONException e) {
				QLog.cl(TAG, e);
			}
		} else {
			videoInitial = video.serialize(true);
			clipsInitial = new JSONArray();
			for (int i = 0; i < video.numClips(); ++i) {
				Clip clip = video.clipAt(i);
				clipsInitial.put(clip.serialize(true));
			}
		}
	}

	//Restores the video and its clips on disk to the given serialized state
	private void returnToInitialState(JSONObject v, JSONArray newChildren) {
		try {
			//1. Delete any extraneous children.
			Set<String> hashes = new HashSet<>();
			// The video's "clips" entry is an array of hash strings, while newChildren holds full
			// clip objects.
			JSONArray children = v.getJSONArray("clips");
			for (int i = 0; i < children.length(); ++i) {
				hashes.add(children.getString(i));
			}

			// Current clips whose hash is not in the snapshot are deleted; clips in the snapshot
			// are then rewritten, and finally the video record itself.
			for (int i = 0; i < video.numClips(); ++i) {
				Clip child = video.clipAt(i);
				if (!hashes.contains(child.getHash())) {
					child.delete();
				}
			}

			//2. Overwrite any existing children.
			for (int i=0; i<newChildren.length(); i++) {
				Clip.overwriteClipOnDisk(newChildren.getJSONObject(i));
			}

			//3. Overwrite the video itself.
			Video.overwriteVideoOnDisk(v);
		} catch (JSONException e) {
			QLog.cl(TAG, e);
		}
	}

	//Serializing the video
	@Override
	protected void onPause() {
		super.onPause();
		// After returnToEditor the video has already been saved, deleted or reverted, so writing
		// it again here would undo that.
		if (!hasSubmitted) {
			video.saveToDisk();
		}
		videoPlayer.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoPlayer.releaseExoPlayer();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the original baseline instead of re-serializing the edited video, so a later
		// discard still reverts to the state at first launch.
		savedInstanceState.putString(VIDEO_BUNDLE_KEY, videoInitial.toString());
		savedInstanceState.putString(CLIP_BUNDLE_KEY, clipsInitial.toString());
		savedInstanceState.putBoolean(IS_EDIT_BUNDLE_KEY, isEdit);
		// Only the id is stored; setupVideo reloads the video from disk, where onPause has saved
		// it.
		savedInstanceState.putString(VIDEO_ID_BUNDLE_KEY, video.getVid());
	}

	/**
	 * Makes the container square: its height becomes the screen width.
	 */
	public void setHeightToScreenWidth(View container) {
		int width = ScreenUtil.INSTANCE.getScreenWidth();
		ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
		layoutParams.height = width;
		container.setLayoutParams(layoutParams);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Shows the title in the layout's own title view without calling the default
		// implementation.
		views.title.setText(title);
	}

	public void returnToEditor(boolean save) {
		returnToEditor(save, false);
	}

	public void returnToEditor(boolean save, boolean delete) {
		hasSubmitted = true;
		if (save) {
			// A save with zero clips is turned into a delete, so the caller never receives an
			// empty video.
			delete = delete || video.numClips() == 0;
			Intent intent = new Intent();
			intent.putExtra(VIDEO_ID_EXTRA_RESULT, video.getVid());
			if (!delete) {
				intent.putExtra(LENGTH_EXTRA_RESULT, video.getVideoLength());
				intent.putExtra(VERSION_EXTRA_RESULT, video.getVersion());
			}
			intent.putExtra(DELETE_EXTRA_RESULT, delete);
			intent.putExtra(LIBRARY_EXTRA_RESULT, video.isLibraryUpload());
			if (!delete) {
				if (video.isLibraryUpload()) {
					// clipAt(0) exists here because a kept video has at least one clip.
					Clip clip = video.clipAt(0);
					intent.putExtra(VIDEO_HEIGHT_EXTRA_RESULT, clip.getDisplayedHeight());
					intent.putExtra(VIDEO_WIDTH_EXTRA_RESULT, clip.getDisplayedWidth());
				}

			}

			// RESULT_OK is set only when saving; otherwise the activity finishes with the default
			// cancelled result.
			setResult(RESULT_OK, intent);
			if (!delete) {
				// The added-to-editor flag is set before saving so that it is written to disk.
				video.setAddedToEditor();
				video.saveToDisk();
			}
		}
		finish();
	}


	@Override
	public void onBackPressed() {
		// The popover menu consumes the back press first, then the view mode; only if neither
		// handles it does the cancel prompt appear.
		if (getActionSheetManager().onBackPressed()) {
			return;
		}
		if (!viewMode.onBackPressed()) {
			showCancelPrompt();
		}

	}

	public void showDeleteConfirmPrompt() {
		Resources res = getResources();
		String title = res.getString(R.string.are_you_sure);
		String[] names = new String[]{
			res.getString(R.string.confirm_delete_video),
			res.getString(R.string.cancel_delete_clip),
		};

		// Option 0 deletes the video from disk by id and returns with delete set; option 1 only
		// closes the sheet.
		getActionSheetManager().show(names, title, 0, new QPopoverMenuManager.ButtonClickedListener() {
			@Override
			public void onButtonClicked(int which) {
				switch (which) {
					case 0:
						Video.deleteVideo(video.getVid());
						returnToEditor(true, true);
				}
			}
		});
	}

	public void showCancelPrompt() {
		// A new video with no clips has nothing to keep, so it returns at once as deleted.
		if (video.numClips() == 0 && !isEdit) {
			returnToEditor(true, true);
			return;
		}

		//No need to save in this case, the video is completely untouched
		if (isEdit && videoInitial.optInt("version", -1) == video.getVersion()) {
			returnToEditor(false);
			return;
		}

		Resources res = getResources();
		String title = "";
		String[] names;
		// Edit mode offers discard and keep editing; create mode offers delete, keep editing and
		// save, at indices 0 to 2.
		if (isEdit) {
			names = new String[]{
				res.getString(R.string.video_discard_changes_option),
				res.getString(R.string.video_keep_editing_option),
			};
		} else {
			names = new String[]{
				res.getString(R.string.video_delete_option),
				res.getString(R.string.video_keep_editing_option),
				res.getString(R.string.video_save_option),
			};
		}

		getActionSheetManager().show(names, title, 0, new QPopoverMenuManager.ButtonClickedListener() {
			@Override
			public void onButtonClicked(int which) {
				switch (which) {
					case 0:
						if (isEdit) {
							// Disk is restored to the baseline before leaving without a result;
							// hasSubmitted then stops onPause from saving the edited video back.
							returnToInitialState(videoInitial, clipsInitial);
							returnToEditor(false);
						} else {
							showDeleteConfirmPrompt();
						}
						break;
					case 1:
						//Keep editing
						break;
					case 2:
						// Index 2 exists only in create mode: it returns the video as a saved
						// result, then deletes clips the video no longer uses.
						returnToEditor(true);
						video.deleteAllUnusedClips();
						break;
				}
			}
		});
	}

	@Override
	public int getToastContainerStubId() {
		return R.id.actionview_toast_stub;
	}

	@Override
	public int getToastContainerViewId() {
		return R.id.actionview_toast_container;
	}
}
