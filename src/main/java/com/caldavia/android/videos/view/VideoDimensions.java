package com.caldavia.android.videos.view;

import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.util.QUtil;

public class VideoDimensions {

    /**
     * A process-wide flag read on every call and never cached, so set it before any views measure
     * themselves with these sizes.
     */
    private static boolean useSmallSizes = false;

    public static void setUseSmallSizes(boolean b) {
        useSmallSizes = b;
    }

    public static int getClipHeight() {
        return useSmallSizes ? QUtil.dpToPx(45) : QUtil.dpToPx(50);
    }

    public static int getClipStripHeight() {
        return useSmallSizes ? QUtil.dpToPx(55) : Quora.context.getResources().getDimensionPixelSize(R.dimen.clip_list_side_padding);
    }

    public static int getBackToRecordHeight() {
        return useSmallSizes ? QUtil.dpToPx(30) : Quora.context.getResources().getDimensionPixelSize(R.dimen.video_back_to_record_height);
    }

    public static int getRecordButtonSize() {
        return QUtil.dpToPx(60);
    }

    public static int getRetakeAreaSize() {
        return QUtil.dpToPx(60);
    }

    public static int getPreviewImageSize() {
        return useSmallSizes ? QUtil.dpToPx(30) : QUtil.dpToPx(40);
    }

    public static int getPreviewButtonSize() {
        // 14dp larger than the preview image, giving 44dp or 54dp.
        return getPreviewImageSize() + QUtil.dpToPx(14);
    }

}
