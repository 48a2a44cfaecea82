// Stand-in for ExoPlayer r2's DefaultBandwidthMeter (the r2 API is not served on Maven Central):
// nothing is streamed, so nothing is measured.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
