// Stand-in for ExoPlayer r2's ExtractorsFactory (the r2 API is not served on Maven Central): the type
// ExtractorMediaSource takes; the stand-in source reads its duration with the platform's
// MediaMetadataRetriever instead.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
