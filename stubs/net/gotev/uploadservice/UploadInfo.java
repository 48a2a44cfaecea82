// Stand-in for UploadInfo of the forked android-upload-service (not served): how far an upload has
// got, in bytes of its file sent.
package net.gotev.uploadservice;

public final class UploadInfo {
    private final long uploadedBytes;

    UploadInfo(long uploadedBytes) {
        this.uploadedBytes = uploadedBytes;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }
}
