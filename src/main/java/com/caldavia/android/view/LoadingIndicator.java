/*
 * Draws three dots side by side that grow and shrink in turn, and onDraw schedules each next frame
 * about 16 ms later. Each dot's radius is maxRadius times a triangle wave with a 1000 ms period,
 * and each dot lags the previous one by 160 ms. restartAnimation resets the clock, and an optional
 * listener is called after every frame.
 */
package com.caldavia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.caldavia.android.R;
import com.caldavia.android.util.MetricsUtil;

public class LoadingIndicator extends View {

    private final float ANIMATION_PERIOD_MS = 1000.0f;
    private final float HALF_PERIOD = ANIMATION_PERIOD_MS / 2.0f;
    private final long ANIMATION_OFFSET_MS = 160L;

    private int maxRadius = MetricsUtil.dpToPx(5);
    private int separationSize = MetricsUtil.dpToPx(5);
    private final float MIN_SCALE = 0.0f;

    private Paint paint;
    private int indicatorColor;
    private final int FRAMES_PER_SECOND = 60;
    private long startAnimationTime = 0;

    private OnDrawListener onDrawListener;

    public interface OnDrawListener {
        void onDrawEvent(LoadingIndicator indicator);
    }

    public LoadingIndicator(Context context) {
        super(context);
        restartAnimation();
    }

    public LoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        restartAnimation();
    }

    public LoadingIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        restartAnimation();
    }

    public void setOnDrawListener(OnDrawListener listener) {
        this.onDrawListener = listener;
    }

    /**
     * This only shrinks the dots; passing false leaves the current sizes unchanged.
     */
    public void setIsSmall(boolean isSmall) {
        if (isSmall) {
            maxRadius = MetricsUtil.dpToPx(3);
            separationSize = MetricsUtil.dpToPx(2);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The paint and its colour from resources are created on the first draw and reused after
        // that.
        if (paint == null) {
            paint = new Paint();
            indicatorColor = getResources().getColor(R.color.loading_indicator_grey);
            paint.setColor(indicatorColor);
        }

        int y = getHeight() / 2;
        for (int i = 0; i < 3; i++) {
            canvas.drawCircle(getXPositionForCircle(i), y, getCircleScale(i) * maxRadius, paint);
        }

        if (onDrawListener != null) {
            onDrawListener.onDrawEvent(this);
        }

        // 1000 / 60 = 16 ms, so the next frame is queued roughly 60 times a second for as long as
        // the view keeps drawing.
        postInvalidateDelayed(1000 / FRAMES_PER_SECOND);
    }

    public void restartAnimation() {
        startAnimationTime = System.currentTimeMillis();
    }

    /**
     * Over the first 500 ms of each period the scale rises linearly from 0 to 1, and over the next
     * 500 ms it falls back to 0; a dot stays at 0 until its offset has passed. Example: at 570 ms,
     * dot 2 has 570 - 320 = 250 ms, giving 250 / 500 = 0.5.
     */
    private float getCircleScale(int idx) {
        long elapsedMs = (System.currentTimeMillis() - startAnimationTime) - (idx * ANIMATION_OFFSET_MS);
        float scale = 0;

        if (elapsedMs >= 0) {
            float ms = (elapsedMs % ANIMATION_PERIOD_MS);
            if (ms > HALF_PERIOD) {
                ms = ANIMATION_PERIOD_MS - ms;
            }

            scale += (ms / HALF_PERIOD) * (1.0f - MIN_SCALE);
        }

        return scale;
    }

    /**
     * The middle dot sits at the horizontal centre and the outer dots sit two radii plus the
     * separation on either side; with the default sizes, that is 15 dp from the centre.
     */
    private int getXPositionForCircle(int idx) {
        int centerPoint = getWidth() / 2;

        if (idx == 0) {
            return centerPoint - (2 * maxRadius) - separationSize;
        } else if (idx == 1) {
            return centerPoint;
        } else {
            return centerPoint + (2 * maxRadius) + separationSize;
        }
    }
}
