package com.caldavia.android.videos;

import android.content.Context;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.caldavia.android.Quora;
import com.caldavia.android.videos.model.Clip;
import com.caldavia.android.videos.model.Video;

/**
 * A class that encloses video playback functionality.
 */
class PlaybackSystem {
    /**
     * Generates and returns an exoplayer instance to be used to initiate playback on.
     */
    static SimpleExoPlayer createExoPlayer(Context context) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        final AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        final DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        // The bandwidth meter drives the adaptive track selection inside the track selector.
        final SimpleExoPlayer newPlayer = ExoPlayerFactory.newSimpleInstance(
                context, trackSelector, new DefaultLoadControl());
        return newPlayer;
    }

    /**
     * Generate a clipped media source for a single clip. The clip ends 10 ms early
     * unless it runs to the end of the source.
     */
    private static MediaSource createClipMediaSource(
            Clip clip, long clipStart, long clipEnd, DataSource.Factory factory, ExtractorsFactory extractorsFactory) {
        // With a null handler and null listener, no load events are reported.
        MediaSource mediaSource = new ExtractorMediaSource(
                clip.getUri(), factory, extractorsFactory, null, null);
        // Clip times are in milliseconds, and ClippingMediaSource takes microseconds.
        final long startUs = clipStart * 1000;
        // For a clip from 2000 to 5000 ms, the source runs from 2,000,000 µs to 4,990,000 µs. The
        // max keeps the end from falling before the start: a clip from 0 to 5 ms gives an end of
        // 0.
        final long trimmedEndUs = Math.max(startUs, (clipEnd - 10) * 1000);
        // Long.MIN_VALUE plays to the end of the source
        final long endUs = clip.getClipEnd() == clip.getLength() ? Long.MIN_VALUE : trimmedEndUs;
        return new ClippingMediaSource(mediaSource, startUs, endUs);
    }

    /**
     * Generates a data source factory to be used with {@link MediaSource}.
     */
    private static DataSource.Factory createDataSourceFactory(Context context) {
        return new DefaultDataSourceFactory(
                context,
                Util.getUserAgent(context, Quora.class.getName()),
                new DefaultBandwidthMeter());
    }

    /**
     * Prepares a video load and initialize exoplayer for playback with the clipped media sources.
     */
    static void prepareToPlayVideo(Video video, SimpleExoPlayer exoPlayer, Context context) {
        // One data source factory and one extractors factory are shared by all clips.
        final DataSource.Factory dataSourceFactory = createDataSourceFactory(context);
        final ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // There is one source per clip, in clip order, and the concatenation plays them back to
        // back.
        final MediaSource[] mediaSources = new MediaSource[video.numClips()];
        for (int i = 0; i < video.numClips(); i++) {
            final Clip clip = video.clipAt(i);
            mediaSources[i] = createClipMediaSource(
                    clip, clip.getClipStart(), clip.getClipEnd(), dataSourceFactory, extractorsFactory);
        }
        final ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource(mediaSources);
        exoPlayer.prepare(concatenatingMediaSource);
    }
}
