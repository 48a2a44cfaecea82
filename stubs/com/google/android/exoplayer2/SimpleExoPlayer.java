// Stand-in for ExoPlayer r2's SimpleExoPlayer (the r2 API is not served on Maven Central): a player
// that decodes and renders nothing. It holds the windows of the source it was prepared with (their
// durations, read from the media when prepared), the play/pause state, the current window and the
// position in it, which runs with the clock while the player plays and moves on to the next window at
// a window's end, and it tells its listeners (on the calling thread, and on the main thread at a
// window's end) of state changes, the timeline, window changes and seeks, and a source that can't be
// read (then the player is idle).
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable windowEnd = this::sync;
    private long[] windowDurationsMs = new long[0];
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int windowIndex;
    private long positionMs;
    // SystemClock.elapsedRealtime() when positionMs was last brought up to date.
    private long clockMs;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        handler.removeCallbacks(windowEnd);
        windowIndex = 0;
        positionMs = 0;
        clockMs = SystemClock.elapsedRealtime();
        try {
            long[] durationsUs = mediaSource.prepareWindows(context);
            windowDurationsMs = new long[durationsUs.length];
            for (int i = 0; i < durationsUs.length; i++) {
                windowDurationsMs[i] = durationsUs[i] / 1000;
            }
        } catch (IOException e) {
            windowDurationsMs = new long[0];
            setState(STATE_IDLE);
            for (EventListener listener : listeners) {
                listener.onPlayerError(new ExoPlaybackException(e));
            }
            return;
        }
        for (EventListener listener : listeners) {
            listener.onTimelineChanged(new Timeline(windowDurationsMs), null);
        }
        setState(STATE_READY);
        sync();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        sync();
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        clockMs = SystemClock.elapsedRealtime();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        sync();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        sync();
        return state;
    }

    @Override
    public int getCurrentWindowIndex() {
        sync();
        return windowIndex;
    }

    public long getCurrentPosition() {
        sync();
        return positionMs;
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        if (windowIndex < 0 || (windowDurationsMs.length > 0 && windowIndex >= windowDurationsMs.length)) {
            throw new IllegalSeekPositionException(windowIndex, windowDurationsMs.length);
        }
        handler.removeCallbacks(windowEnd);
        this.windowIndex = windowIndex;
        this.positionMs = windowDurationsMs.length > 0
                ? Math.max(0, Math.min(positionMs, windowDurationsMs[windowIndex])) : Math.max(0, positionMs);
        clockMs = SystemClock.elapsedRealtime();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        }
        sync();
    }

    public void release() {
        handler.removeCallbacks(windowEnd);
        listeners.clear();
        windowDurationsMs = new long[0];
        state = STATE_IDLE;
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /**
     * While playing, moves the position on by the time gone since the last update, across window
     * ends; at the end of the last window the player has ended. Otherwise the next window end is
     * scheduled.
     */
    private void sync() {
        handler.removeCallbacks(windowEnd);
        if (!playWhenReady || state != STATE_READY || windowDurationsMs.length == 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        positionMs += now - clockMs;
        clockMs = now;
        boolean windowChanged = false;
        while (positionMs >= windowDurationsMs[windowIndex] && windowIndex < windowDurationsMs.length - 1) {
            positionMs -= windowDurationsMs[windowIndex];
            windowIndex++;
            windowChanged = true;
        }
        if (windowChanged) {
            for (EventListener listener : listeners) {
                listener.onPositionDiscontinuity();
            }
        }
        if (positionMs >= windowDurationsMs[windowIndex]) {
            positionMs = windowDurationsMs[windowIndex];
            setState(STATE_ENDED);
        } else {
            handler.postDelayed(windowEnd, windowDurationsMs[windowIndex] - positionMs);
        }
    }
}
