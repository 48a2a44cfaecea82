// Stand-in for the Lookback SDK's ProcessingState (io.lookback.sdk, not on Maven Central): how far an
// experience is from recorded to uploaded.
package io.lookback.sdk.experience;

public enum ProcessingState {
    EMPTY,
    EXPERIENCE_RECORDED,
    DONE;

    /** The share of the uploadable bytes sent: the chunks counted as uploaded plus the current file's progress. */
    public float getProgress(FileSizes fileSizes, long currentFileProgress) {
        if (fileSizes.totalSize == 0) {
            return 0;
        }
        long uploaded = currentFileProgress;
        for (FileType f : FileType.UPLOADABLE_FILES) {
            Long size = fileSizes.sizes.get(f.name());
            uploaded += Math.min(size == null ? 0 : size, fileSizes.getUploadedChunksCount(f) * fileSizes.chunkSize);
        }
        return Math.min(1f, (float) uploaded / fileSizes.totalSize);
    }
}
