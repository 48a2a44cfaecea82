/*
 * Looks up the views of the video screen's layout once and keeps them in public fields, so other
 * code can reach them without searching the hierarchy again. The constructor does all the work:
 * each field gets the result of findViewById on the given activity, cast to the field's declared
 * type. The fields are plain references with no state of their own, and nothing here refreshes
 * them after construction. They fall into groups for playback and timing, trimming, recording,
 * player layout pieces and the download overlay.
 */
package com.caldavia.android.videos.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldavia.android.R;

public class VideoViewReferences {

	public Button doneButton, backButton;
	public ImageButton inlinePlayPause;
	public TextView durationView, positionView;
	public View centerMarker;

	/**
	 * Trim-mode views: the range selector, its own play/pause button, the label for the trimmed
	 * length, and the groups holding the trim and preview controls.
	 */
	public ImageButton trimPlayPause;
	public TrimView trimView;
	public TextView trimDuration;
	public ViewGroup trimControls, previewControls;
	public Button cancelTrimButton;

	/**
	 * Recording-mode containers and controls; the combined player/recorder container is looked up
	 * last, at the end of the constructor.
	 */
	public ViewGroup videoPlayerRecorderContainer;
	public ViewGroup videoRecorderContainer;
	public View flipButton, recordText;
	public ViewGroup videoRecordControls;
	public ViewGroup backToRecordingWrapper;
	public Button nextButton;

	public View dividingLine;
	public ImageButton playPauseCenter;
	public ViewGroup progressWrapper;
	
	/**
	 * Download overlay views, including the progress bar and the label that shows its percentage.
	 */
	public ViewGroup downloadingOverlay;
	public View downloadingControls;
	public ProgressBar progressBar;
	public TextView title, percentLabel;

	/**
	 * Must run after the activity's content view is set, because findViewById searches only the
	 * current view hierarchy. An id that is absent from that hierarchy leaves its field null, and
	 * a view of another class at an id makes the cast throw ClassCastException.
	 */
	public VideoViewReferences(Activity activity) {
		doneButton = (Button) activity.findViewById(R.id.video_submit_button);
		backButton = (Button) activity.findViewById(R.id.back_button);
		inlinePlayPause = (ImageButton) activity
				.findViewById(R.id.play_pause_button_inline);
		durationView = (TextView) activity.findViewById(R.id.time_label);
		positionView = (TextView) activity
				.findViewById(R.id.video_position);
		centerMarker = activity.findViewById(R.id.time_marker);

		trimPlayPause = (ImageButton) activity
				.findViewById(R.id.trim_play_pause_button);
		trimView = (TrimView) activity.findViewById(R.id.trim_select_view);
		trimDuration = (TextView) activity.findViewById(R.id.trim_duration);
		trimControls = (ViewGroup) activity.findViewById(R.id.trim_controls);
		cancelTrimButton = (Button) activity.findViewById(R.id.trim_cancel);
		previewControls = (ViewGroup) activity
				.findViewById(R.id.preview_controls);

		videoRecorderContainer = (ViewGroup) activity
				.findViewById(R.id.video_recorder_container);
		videoRecordControls = (ViewGroup) activity
				.findViewById(R.id.record_controls);
		backToRecordingWrapper = (ViewGroup) activity
				.findViewById(R.id.back_to_record_wrapper);
		// These fields are plain View references, so no cast is applied and any widget type at
		// these ids is accepted.
		flipButton = activity.findViewById(R.id.flip_camera_button);
		recordText = activity.findViewById(R.id.recording_time);
		nextButton = (Button) activity.findViewById(R.id.video_next_button);

		dividingLine = activity.findViewById(R.id.dividing_line);
		playPauseCenter = (ImageButton) activity
				.findViewById(R.id.play_pause_button_center);
		progressWrapper = (ViewGroup) activity
				.findViewById(R.id.player_progress_wrapper);

		backButton = (Button) activity.findViewById(R.id.back_button);

		percentLabel = (TextView) activity.findViewById(R.id.percent_label);
		downloadingOverlay = (ViewGroup) activity
				.findViewById(R.id.downloading_overlay);
		downloadingControls = activity.findViewById(R.id.download_controls);
		progressBar = (ProgressBar) activity.findViewById(R.id.download_progress_bar);
		
		title = (TextView) activity.findViewById(R.id.video_top_title);

		videoPlayerRecorderContainer = (ViewGroup) activity
				.findViewById(R.id.video_record_player_container);
	}
}
