/*
 * Supplies pixel sizes for the video UI from one process-wide switch: after setUseSmallSizes(true)
 * the clip, strip, back-to-record and preview sizes return compact dp values, otherwise larger dp
 * values or dimension resources. The record button and retake area keep one size.
 */
package com.caldavia.android.videos.view;

import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.util.MetricsUtil;

public class VideoDimensions {

    private static boolean useSmallSizes = false;

    public static void setUseSmallSizes(boolean b) {
        useSmallSizes = b;
    }

    public static int getClipHeight() {
        return useSmallSizes ? MetricsUtil.INSTANCE.dpToPx(45) : MetricsUtil.INSTANCE.dpToPx(50);
    }

    public static int getClipStripHeight() {
        // The larger values read resources through a static application context, which has to be
        // set before these getters run.
        return useSmallSizes ? MetricsUtil.INSTANCE.dpToPx(55) : Quora.context.getResources().getDimensionPixelSize(R.dimen.clip_list_side_padding);
    }

    public static int getBackToRecordHeight() {
        return useSmallSizes ? MetricsUtil.INSTANCE.dpToPx(30) : Quora.context.getResources().getDimensionPixelSize(R.dimen.video_back_to_record_height);
    }

    public static int getRecordButtonSize() {
        return MetricsUtil.INSTANCE.dpToPx(60);
    }

    public static int getRetakeAreaSize() {
        return MetricsUtil.INSTANCE.dpToPx(60);
    }

    public static int getPreviewImageSize() {
        return useSmallSizes ? MetricsUtil.INSTANCE.dpToPx(30) : MetricsUtil.INSTANCE.dpToPx(40);
    }

    /**
     * Follows the small-size switch through the image size: 44 dp when small, 54 dp otherwise.
     */
    public static int getPreviewButtonSize() {
        return getPreviewImageSize() + MetricsUtil.INSTANCE.dpToPx(14);
    }

}
