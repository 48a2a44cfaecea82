/*
 * Makes PNG preview images for a recording's screen and camera videos, scaled to 256 px high. A
 * preview is skipped when its video is missing or the image already exists.
 */
package io.lookback.sdk.experience;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import io.lookback.sdk.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Thumbnails {

    private static void generateThumbnail(Experience recording, FileType from, FileType to) {
        File fromFile = recording.getFile(from);
        if (!fromFile.exists()) {
            return;
        }
        File toFile = recording.getFile(to);
        if (toFile.exists()) {
            return;
        }
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(fromFile.toString(), MediaStore.Video.Thumbnails.MINI_KIND);
        if (bitmap != null) {
            int height = 256;
            // Keeps the aspect ratio with integer math. For example, a 1080×1920 frame becomes
            // 1080·256/1920 = 144 px wide.
            int width = bitmap.getWidth() * height / bitmap.getHeight();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            storeBitmap(scaledBitmap, toFile);
        }
    }

    public static void generateThumbnails(Experience recording) {
        generateThumbnail(recording, FileType.SCREEN, FileType.SCREEN_THUMBNAIL);
        generateThumbnail(recording, FileType.CAMERA, FileType.CAMERA_THUMBNAIL);
    }

    private static void storeBitmap(Bitmap bitmap, File outputFile) {
        try {
            FileOutputStream output = new FileOutputStream(outputFile);
            // PNG is lossless, so Android ignores the quality value of 85.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, output);
            output.close();
        } catch (IOException e) {
            Logger.debug("Could not store thumbnail.");
        }
    }
}
