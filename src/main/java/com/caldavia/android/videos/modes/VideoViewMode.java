/*
 * Runs the full-screen preview of one video inside the edit activity. The constructor wires the
 * done and back buttons and tints the centre play/pause icon. show() makes the container fill its
 * parent and plays the video from the start. hide() puts the player back into square mode and
 * hides the playback controls. Back presses pause playback before returning to the editor.
 */
package com.caldavia.android.videos.modes;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;

import com.caldavia.android.R;
import com.caldavia.android.videos.VideoEditActivity;
import com.caldavia.android.videos.VideoPlayer;
import com.caldavia.android.videos.model.Video;
import com.caldavia.android.videos.view.VideoViewReferences;

public class VideoViewMode {

  protected VideoViewReferences views;
  protected VideoEditActivity activity;
  protected Video video;
  private ViewGroup videoPlayerRecorderContainer;
  private VideoPlayer videoPlayer;

  public VideoViewMode(Video video, VideoPlayer videoPlayer,
      VideoEditActivity activity, VideoViewReferences videoViewReferences) {
    this.activity = activity;
    this.video = video;
    this.views = videoViewReferences;

    this.views.doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Done calls returnToEditor with true, while this mode's own back handling passes false.
        VideoViewMode.this.activity.returnToEditor(true);
      }
    });
    this.views.backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        VideoViewMode.this.activity.onBackPressed();
      }
    });

    videoPlayerRecorderContainer = (ViewGroup) this.activity.findViewById(R.id.video_record_player_container);
    this.videoPlayer = videoPlayer;

    // SRC_IN keeps the icon's shape but paints every opaque pixel white.
    this.views.playPauseCenter.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
  }

  public void show() {
    setupButtons();

    for (View v : getUsedViews()) {
      v.setVisibility(View.VISIBLE);
    }

    //fill parent
    ViewGroup.LayoutParams params = videoPlayerRecorderContainer.getLayoutParams();
    // Both dimensions become MATCH_PARENT and the params are set again so the layout applies the
    // change; hide() later restores the height with setHeightToScreenWidth.
    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    videoPlayerRecorderContainer.setLayoutParams(params);

    activity.setTitle(R.string.video_title_preview);

    this.videoPlayer.show();
    this.videoPlayer.setSquareMode(false);
    // Each show restarts the video at position 0, and resume() then starts playback.
    this.videoPlayer.playVideo(this.video, 0);
    this.videoPlayer.resume();

    views.playPauseCenter.setVisibility(View.VISIBLE);
    views.progressWrapper.setVisibility(View.VISIBLE);
  }

  public void hide() {
    this.videoPlayer.hide();
    this.videoPlayer.setSquareMode(true);
    activity.setHeightToScreenWidth(videoPlayerRecorderContainer);

    views.playPauseCenter.setVisibility(View.GONE);
    views.progressWrapper.setVisibility(View.GONE);
  }

  private void setupButtons() {
    views.playPauseCenter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A click on an activated button pauses; otherwise it resumes.
        if (v.isActivated()) {
          videoPlayer.pause();
        } else {
          videoPlayer.resume();
        }
      }
    });
  }

  private void back() {
    videoPlayer.pause();
    activity.returnToEditor(false);
  }

  public boolean onBackPressed() {
    back();
    // Always reports the press as handled once playback is paused.
    return true;
  }

  /**
   * Only these views are made visible in show(); hide() does not hide them again.
   */
  private View[] getUsedViews() {
    return new View[] {
        views.backButton,
    };
  }
}
