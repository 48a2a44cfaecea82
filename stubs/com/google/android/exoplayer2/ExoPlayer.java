// Stand-in for ExoPlayer r2's ExoPlayer interface (the r2 API is not served on Maven Central): the
// playback states, the listener a player tells of its changes, and the window seek the video seek bar
// uses. SimpleExoPlayer is the player.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();
    }

    int getCurrentWindowIndex();

    void seekTo(int windowIndex, long positionMs);
}
