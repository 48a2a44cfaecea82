/*
 * Lets a SeekBar scrub a playlist of clips by mapping its progress onto one combined timeline.
 * windowSums holds cumulative clip boundaries, so windowSums[i] to windowSums[i+1] is clip i and
 * the last entry is the total. The mapping applies only once both setPlayer and setWindowSums have
 * been called. setProgress converts progress within the current clip into a whole-bar position,
 * getProgress reverses that, and the wrapped change listener turns user drags into a player seek
 * to the right clip and offset.
 */
package com.caldavia.android.videos.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.caldavia.android.R;
import com.caldavia.android.util.QUtil;

/**
 * Seek bar that is tuned for videos with clips.
 * <p>
 * Maps the progress range onto the current clip, so that seeking moves the player
 * to the matching clip and position within it.
 */
@SuppressLint("AppCompatCustomView")
public class VideoSeekbar extends SeekBar {

    public interface TimeChangeListener {
        void onTimeChanged();
    }

    private ExoPlayer player;
    /**
     * Cumulative clip times, e.g. {0, 3000, 5000} for clips of 3000 and 2000.
     */
    private long[] windowSums;
    /**
     * Fractions of the whole bar where the current clip starts and ends, refreshed by
     * updateStartEnd.
     */
    private float startProgress;
    private float endProgress;
    private TimeChangeListener timeChangeListener;

    public VideoSeekbar(Context context) {
        super(context);
        setProgressFilter();
    }

    public VideoSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setProgressFilter();
    }

    public VideoSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setProgressFilter();
    }

    public void setTimeChangeListener(TimeChangeListener timeChangeListener) {
        this.timeChangeListener = timeChangeListener;
    }

    public void setPlayer(ExoPlayer player) {
        this.player = player;
    }

    public void setWindowSums(long[] windowSums) {
        this.windowSums = windowSums;
    }

    /**
     * Treats the progress drawable as a LayerDrawable with at least three layers: layer 0 becomes
     * grey, layer 1 fully transparent and layer 2 the app red. The thumb is tinted white.
     */
    private void setProgressFilter() {
        LayerDrawable layerDrawable = (LayerDrawable) getProgressDrawable();

        // 0xcc = 80% opacity.
        PorterDuffColorFilter filterBlack = new PorterDuffColorFilter(0xcccccccc, PorterDuff.Mode.SRC_IN);
        layerDrawable.getDrawable(0).setColorFilter(filterBlack);

        PorterDuffColorFilter filterTransparent = new PorterDuffColorFilter(0x00000000, PorterDuff.Mode.SRC_IN);
        layerDrawable.getDrawable(1).setColorFilter(filterTransparent);

        int quoraRed = QUtil.getColor(getResources(), R.color.quora_red);

        // Replaces the resource color's alpha byte with 0xcc and keeps its RGB.
        int alphaQuoraRed = 0xcc000000 | (quoraRed & 0x00ffffff);

        PorterDuffColorFilter filterQuoraRed = new PorterDuffColorFilter(alphaQuoraRed, PorterDuff.Mode.SRC_IN);
        layerDrawable.getDrawable(2).setColorFilter(filterQuoraRed);

        PorterDuffColorFilter filterWhite = new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        getThumb().setColorFilter(filterWhite);
    }

    /**
     * An index with no following boundary leaves the previous fractions in place. For {0, 3000,
     * 5000} and index 1, start is 0.6 and end is 1.0.
     */
    private void updateStartEnd(int index) {
        if (windowSums == null || index < 0 || index >= windowSums.length - 1) return;
        long start = windowSums[index];
        long end = windowSums[index + 1];
        float denom = windowSums[windowSums.length - 1];
        startProgress = start / denom;
        endProgress = end / denom;
    }

    /**
     * The caller's listener is wrapped rather than stored. While a player and windowSums are set,
     * user progress becomes seeks here instead of being forwarded; the start and stop callbacks
     * are always forwarded.
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (player != null && windowSums != null) {
                        // super.getProgress is the whole-bar value, not the per-clip one. During a
                        // drag the target is only remembered and applied in onStopTrackingTouch; a
                        // change outside a drag seeks at once.
                        progessToSeekTo = VideoSeekbar.super.getProgress();
                        if (!dragging) {
                            setSeekPosition(VideoSeekbar.super.getProgress());
                        }
                    } else {
                        listener.onProgressChanged(seekBar, progress, fromUser);
                    }
                }
                // The time listener hears every change, whether it comes from the user or from
                // setProgress.
                if (timeChangeListener != null) {
                    timeChangeListener.onTimeChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
                listener.onStartTrackingTouch(seekBar);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                if (player != null && windowSums != null) {
                    setSeekPosition(progessToSeekTo);
                }
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }

    /**
     * Returns progress within the current clip, scaled back to 0..max; until a clip is known it
     * returns the raw whole-bar value. E.g. max 1000, clip 600..1000 and raw 800 give (800 - 600)
     * / 400 * 1000 = 500.
     */
    @Override
    public int getProgress() {
        if (curWindowIndex < 0) return super.getProgress();
        updateStartEnd(curWindowIndex);
        return (int) ((super.getProgress() - (startProgress * getMax())) / ((endProgress - startProgress) * getMax()) * getMax());
    }

    /**
     * Callers pass progress within the current clip, which is squeezed into that clip's share of
     * the bar. E.g. max 1000, clip 0.6..1.0 and progress 500 become 600 + 400 * 0.5 = 800.
     */
    @Override
    public void setProgress(int progress) {
        if (player != null && windowSums != null) {
            updateStartEnd(player.getCurrentWindowIndex());
            int rangeStart = (int) (startProgress * getMax());
            int rangeEnd = (int) (endProgress * getMax());
            progress = (int) (rangeStart + (rangeEnd - rangeStart) * ((float) progress / getMax()));
            curWindowIndex = player.getCurrentWindowIndex();
        }
        super.setProgress(progress);
    }

    /**
     * Drag state shared with the wrapped listener: dragging marks an active touch drag, and
     * progessToSeekTo holds the whole-bar target applied when the drag ends. curWindowIndex stays
     * -1 until a clip is known.
     */
    boolean dragging = false;
    int progessToSeekTo;
    private int curWindowIndex = -1;

    /**
     * Converts whole-bar progress to a total time, finds the first clip whose range holds it and
     * seeks the player to the offset inside that clip. E.g. with {0, 3000, 5000}, ratio 0.7 gives
     * 3500, clip 1, offset 500. A time exactly on a boundary picks the earlier clip.
     */
    private void setSeekPosition(int progress) {
        float ratio = ((float) progress) / getMax();
        long sumTotalTime = (long) (ratio * windowSums[windowSums.length - 1]);

        long trackStartTime = 0;
        int trackIndex = 0;
        for (; trackIndex < windowSums.length - 1; trackIndex++) {
            trackStartTime = windowSums[trackIndex];
            long trackEndTime = windowSums[trackIndex + 1];
            if (sumTotalTime >= trackStartTime && sumTotalTime <= trackEndTime) {
                break;
            }
        }

        long timemsWithinTrack = sumTotalTime - trackStartTime;

        player.seekTo(trackIndex, timemsWithinTrack);
        curWindowIndex = trackIndex;
    }

}
