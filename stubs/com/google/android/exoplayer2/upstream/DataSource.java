// Stand-in for ExoPlayer r2's DataSource (the r2 API is not served on Maven Central): the type of the
// factory ExtractorMediaSource takes; the stand-in source reads its media through the platform's
// MediaMetadataRetriever.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
