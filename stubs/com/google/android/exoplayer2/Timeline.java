// Stand-in for ExoPlayer r2's Timeline (the r2 API is not served on Maven Central): the windows of a
// prepared source (their durations in ms), handed to the listeners' onTimelineChanged.
package com.google.android.exoplayer2;

public final class Timeline {
    private final long[] windowDurationsMs;

    Timeline(long[] windowDurationsMs) {
        this.windowDurationsMs = windowDurationsMs.clone();
    }
}
