/*
 * Draws a bar centred in the view whose width is the progress share of the view's width, with the
 * progress clamped to 0..100 in setProgress. setProgressAnimated hands the move to an
 * ObjectAnimator, which reads and writes the "progress" property through getProgress and
 * setProgress.
 */
package com.caldavia.android.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.caldavia.android.R;

/**
 * The pull-to-refresh bar: a bar that grows out from its centre as the progress goes from 0 to 100.
 */
public class QCenteredAnimatableProgressBar extends View {
    private final Paint paint = new Paint();
    private int progress;

    public QCenteredAnimatableProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.light__bg_blue));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, 100));
        invalidate();
    }

    /** Moves the bar to progress over durationMs milliseconds. */
    public void setProgressAnimated(int progress, int durationMs) {
        // With one target value, ObjectAnimator reads the start value from getProgress, so
        // renaming either accessor breaks the animation; each frame still passes through the clamp
        // and the invalidate in setProgress.
        ObjectAnimator.ofInt(this, "progress", progress).setDuration(durationMs).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Worked case: at progress 50 on a 400 px view, halfWidth is 400 * 50 / 200 = 100, so the
        // rect spans x 100 to 300.
        float halfWidth = getWidth() * progress / 200f;
        canvas.drawRect(getWidth() / 2f - halfWidth, 0, getWidth() / 2f + halfWidth, getHeight(), paint);
    }
}
