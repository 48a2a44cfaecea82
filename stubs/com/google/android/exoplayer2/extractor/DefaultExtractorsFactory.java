// Stand-in for ExoPlayer r2's DefaultExtractorsFactory (the r2 API is not served on Maven Central):
// see ExtractorsFactory.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
