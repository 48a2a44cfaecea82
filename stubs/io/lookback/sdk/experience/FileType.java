// Stand-in for the Lookback SDK's FileType (io.lookback.sdk, not on Maven Central): the files in an
// experience's directory.
package io.lookback.sdk.experience;

public enum FileType {
    LOCAL_STATE("state.json"),
    SCREEN("screen.mp4"),
    CAMERA("camera.mp4"),
    SCREEN_THUMBNAIL("screen.png"),
    CAMERA_THUMBNAIL("camera.png");

    public static final FileType[] UPLOADABLE_FILES = {SCREEN, CAMERA, SCREEN_THUMBNAIL, CAMERA_THUMBNAIL};

    private final String fileName;

    FileType(String fileName) {
        this.fileName = fileName;
    }

    public String fileName() {
        return fileName;
    }
}
