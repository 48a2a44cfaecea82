/*
 * Drives the single ExoPlayer instance on the video edit screen, playing a multi-clip Video as a
 * sequence of player windows and mapping the player's position back to time in the whole video.
 * The constructor builds the player and wires the seekbar so its time changes refresh the labels.
 * playVideo fills clipTimeSums with cumulative clip lengths, which the seekbar and
 * updateTimeLabels both read to turn a window index plus an in-window position into a whole-video
 * position. resume and pause toggle playWhenReady; the event listener uses alreadySetToReset and
 * lastStartTime to stop playback once at the end, so the next resume rewinds to the start.
 */
package com.caldavia.android.videos;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.IllegalSeekPositionException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.caldavia.android.R;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.videos.model.Clip;
import com.caldavia.android.videos.model.Video;
import com.caldavia.android.videos.view.FilmstripView;
import com.caldavia.android.videos.view.VideoSeekbar;

public class VideoPlayer {

    private static final String TAG = VideoPlayer.class.getSimpleName();

    /**
     * Set when the listener has stopped playback at the end; resetPlayButtonState clears it so the
     * end-of-playback stop happens once per ending.
     */
    private boolean alreadySetToReset = false;
    /**
     * Wall-clock millis of the last rewind done in resume, -1 until then; an ended report within
     * 200 ms of it is ignored by the listener.
     */
    private long lastStartTime = -1;
    /**
     * Starts true to match the fixed-width resize mode set in initializeExoPlayer; only
     * setSquareMode changes it.
     */
    private boolean playingSquareVideo = true;

    private View[] playPauseButtons;
    private ViewGroup playerContainer;
    private TextView positionLabel, durationLabel;
    private Handler handler;
    private VideoEditActivity activity;
    private VideoSeekbar seekbar;
    /**
     * Together with curPlayingVideoVersion, identifies what is loaded, so playVideo can skip
     * re-preparing an unchanged video.
     */
    private Object curPlayingObj;
    private int curPlayingVideoVersion;
    private SimpleExoPlayerView exoPlayerView;
    private SimpleExoPlayer exoPlayer;
    /**
     * Prefix sums of trimmed clip lengths: entry i is where clip i starts in the whole video and
     * the last entry is the total length. For clips of 3000 and 5000 ms it holds {0, 3000, 8000}.
     * It stays null until the first playVideo.
     */
    private long[] clipTimeSums;

    VideoPlayer(VideoEditActivity activity) {
        this.activity = activity;
        playerContainer = (ViewGroup) activity.findViewById(R.id.video_player_container);
        // The player has to exist here, before the seekbar is given it below.
        initializeExoPlayer();

        positionLabel = (TextView) activity.findViewById(R.id.video_position);
        durationLabel = (TextView) activity.findViewById(R.id.time_label);
        playPauseButtons = new View[] {
                activity.findViewById(R.id.play_pause_button_inline),
                activity.findViewById(R.id.trim_play_pause_button),
                activity.findViewById(R.id.play_pause_button_center)};

        seekbar = (VideoSeekbar) activity.findViewById(R.id.exo_progress);
        seekbar.setPlayer(exoPlayer);
        seekbar.setTimeChangeListener(new VideoSeekbar.TimeChangeListener() {
            @Override
            public void onTimeChanged() {
                updateTimeLabels();
            }
        });
    }

    private void initializeExoPlayer() {
        exoPlayer = PlaybackSystem.createExoPlayer(activity);
        exoPlayerView = (SimpleExoPlayerView) activity.findViewById(R.id.video_player);
        exoPlayerView.setPlayer(exoPlayer);
        exoPlayerView.setControllerShowTimeoutMs(2000);
        exoPlayer.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Every state report makes the buttons' activated state mirror whether play is
                // requested.
                for(View button : playPauseButtons) {
                    button.setActivated(playWhenReady);
                }

                // Stop the player once when it reports the ended state while set to play,
                // unless playback was restarted from the beginning within the last 200 ms.
                if (playWhenReady && playbackState == ExoPlayer.STATE_ENDED && !alreadySetToReset && System.currentTimeMillis() - lastStartTime > 200) {
                    exoPlayer.setPlayWhenReady(false);
                    alreadySetToReset = true;
                } else {
                    // Any other report clears the flag, including the one for the pause set just
                    // above, so a later ending while playing can stop the player again.
                    resetPlayButtonState();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                QLog.cl(TAG, "Exo player exception", error);
            }

            @Override
            public void onPositionDiscontinuity() {

            }
        });

        // Matches the initial value of playingSquareVideo.
        exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
    }

    public void setSquareMode(boolean squareMode) {
        playingSquareVideo = squareMode;
        if (playingSquareVideo) {
            exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        } else {
            exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
    }

    private void startTimeSyncThread() {
        // A fresh Handler on each resume, bound to the calling thread's looper; the runnable is
        // posted to run at once.
        handler = new Handler();
        handler.post(timeSyncRunnable);
    }

    private void resetPlayButtonState() {
        alreadySetToReset = false;
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    public void resume() {
        resetPlayButtonState();
        // After an ending, rewind to the start of the first window and record the time so a stale
        // ended report does not stop the new playback.
        if (exoPlayer.getPlaybackState() == ExoPlayer.STATE_ENDED) {
            exoPlayer.seekTo(0, 0);
            lastStartTime = System.currentTimeMillis();
        }
        exoPlayer.setPlayWhenReady(true);
        startTimeSyncThread();
    }

    private boolean playingObjectIsVideo() {
        return curPlayingObj instanceof Video;
    }

    public void show() {
        playerContainer.setVisibility(View.VISIBLE);
    }

    public void hide() {
        pause();
        playerContainer.setVisibility(View.GONE);
    }

    /**
     * Reschedules itself every 10 ms while play is requested and a Video is loaded; the chain
     * stops on the first run after playWhenReady turns false.
     */
    private Runnable timeSyncRunnable = new Runnable() {
        public void run() {
            if (!exoPlayer.getPlayWhenReady()) {
                return;
            }

            if (playingObjectIsVideo()) {
                handler.postDelayed(this, 10);
            }
        }
    };

    /**
     * Builds the time prefix sums and, alongside them, pixel sums made of filmstrip frame counts
     * times the clip list height.
     */
    private void computeVideoLengthInfo(Video video) {
        int clipListHeight = activity.getResources().getDimensionPixelSize(R.dimen.clip_list_height);
        clipTimeSums = new long[video.numClips() + 1];
        int clipPixelSums[] = new int[video.numClips() + 1];
        clipTimeSums[0] = 0;
        clipPixelSums[0] = 0;
        // curSum is always clipI + 1, so each entry adds one clip's trimmed length to the one
        // before it.
        for(int clipI = 0, curSum = 1; clipI < video.numClips(); clipI++, curSum++) {
            Clip clip = video.clipAt(clipI);
            clipTimeSums[curSum] = clipTimeSums[curSum - 1] + clip.getTrimmedLength();
            clipPixelSums[curSum] = clipPixelSums[curSum - 1] + FilmstripView.getNumClipsForLength(clip.getTrimmedLength()) * clipListHeight;
        }
    }

    public void playVideo(Video video, int clipIndex) {
        // Remembers whether play was requested so reloading leaves the playing state unchanged
        // once the load is done.
        boolean playWhenReady = exoPlayer.getPlayWhenReady();
        // Keep the player from starting while it is being prepared; the previous state is restored below.
        exoPlayer.setPlayWhenReady(false);
        if (curPlayingObj == video && curPlayingVideoVersion == video.getVersion()) {
            // Same video and version already loaded, so just seek to the requested clip.
            seekToClip(clipIndex);
        } else {
            curPlayingObj = video;
            curPlayingVideoVersion = video.getVersion();

            // The sums have to be rebuilt before the seekbar gets them and before updateTimeLabels
            // reads them.
            computeVideoLengthInfo(video);
            seekbar.setWindowSums(clipTimeSums);

            PlaybackSystem.prepareToPlayVideo(video, exoPlayer, activity);
            seekToClip(clipIndex);
            updateTimeLabels();
        }

        exoPlayer.setPlayWhenReady(playWhenReady);
        // Clears the end flag so a later ending can stop playback again.
        resetPlayButtonState();
    }

    private void updateTimeLabels() {
        // Only updates when the window index lies inside the sums. With {0, 3000, 8000}, window 1
        // at 1200 ms shows 4200 as the position and 8000 as the duration.
        if (exoPlayer.getCurrentWindowIndex() < clipTimeSums.length) {
            long totalCompletedClipTime = clipTimeSums[exoPlayer.getCurrentWindowIndex()];
            long currentPosition = exoPlayer.getCurrentPosition();
            long videoPosition = totalCompletedClipTime + currentPosition;
            positionLabel.setText(QUtil.timeToString(videoPosition));
            durationLabel.setText(QUtil.timeToString(clipTimeSums[clipTimeSums.length - 1]));
        }
    }

    /**
     * Position inside the current window only, not in the whole video.
     */
    public long getPosition() {
        return exoPlayer.getCurrentPosition();
    }

    public boolean isVisible() {
        return playerContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Jumps to the start of window clipIndex; an out-of-range index throws
     * IllegalSeekPositionException, which is logged, and the position stays where it was.
     */
    private void seekToClip(int clipIndex) {
        try {
            exoPlayer.seekTo(clipIndex, 0);
        } catch (IllegalSeekPositionException e) {
            QLog.cl(TAG, "tried bad seek to: " + clipIndex);
        }
    }

    void releaseExoPlayer() {
        exoPlayer.release();
    }



}
