/*
 * Records the byte size of each uploadable file, their total, and how many fixed-size chunks the
 * upload needs. Per-file maps are keyed by FileType name, so they survive Gson serialization as
 * string keys.
 */
package io.lookback.sdk.experience;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileSizes {

    /**
     * 100 MiB (100 × 1024 × 1024 bytes).
     */
    private static final long DEFAULT_CHUNK_SIZE = 104857600L;

    @SerializedName("chunkCount") public long chunkCount;
    @SerializedName("chunkSize") public long chunkSize;
    @SerializedName("sizes") public Map<String, Long> sizes;
    @SerializedName("totalSize") public long totalSize;
    @SerializedName("uploadedChunksCount") public Map<String, Integer> uploadedChunksCount;

    public FileSizes() {
        sizes = new HashMap<>();
        uploadedChunksCount = new HashMap<>();
    }

    /**
     * The chunk count follows the largest file, not the total. For example, files of 250 MiB and
     * 30 MiB give 3 chunks, while totalSize is 280 MiB.
     */
    public static FileSizes calculate(Experience recording) {
        FileSizes recordingFileSizes = new FileSizes();
        long maxUploadFileSize = 0;
        long totalSize = 0;

        for (FileType f : FileType.UPLOADABLE_FILES) {
            long size = getFileSize(recording, f);
            maxUploadFileSize = Math.max(size, maxUploadFileSize);
            recordingFileSizes.sizes.put(f.name(), size);
            totalSize += size;
        }

        recordingFileSizes.totalSize = totalSize;
        recordingFileSizes.chunkSize = DEFAULT_CHUNK_SIZE;
        recordingFileSizes.chunkCount = calculateChunkCount(maxUploadFileSize, recordingFileSizes.chunkSize);
        return recordingFileSizes;
    }

    /**
     * Ceiling division with a minimum of one. For example, 250 MiB / 100 MiB gives 2 + 1 = 3, and
     * 0 bytes gives 1.
     */
    static long calculateChunkCount(long totalSize, long chunkSize) {
        if (totalSize == 0) {
            return 1;
        }
        long nonRemainderCount = totalSize / chunkSize;
        long remainder = totalSize % chunkSize != 0 ? 1 : 0;
        return nonRemainderCount + remainder;
    }

    private static long getFileSize(Experience recording, FileType fileType) {
        File file = recording.getFile(fileType);
        // A missing file counts as 0 bytes.
        return file.exists() ? file.length() : 0;
    }

    public int getUploadedChunksCount(FileType fileType) {
        Integer chunkCount = uploadedChunksCount.get(fileType.name());
        // A file type with no recorded count reports 0.
        return chunkCount == null ? 0 : chunkCount;
    }

    public void setUploadedChunksCount(FileType fileType, int uploadedChunksCount) {
        this.uploadedChunksCount.put(fileType.name(), uploadedChunksCount);
    }
}
