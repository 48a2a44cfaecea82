/*
 * Draws a horizontal strip of square video thumbnails for one clip, with its width set by mode:
 * one square, the full expanded strip, the trim width, or nothing. updateImages computes the
 * millisecond timestamps for a mode. onDraw asks the shared cache for each visible timestamp and
 * draws what has arrived inside a rounded mask. It then flushes the cache and invalidates, so
 * pending frames and fade-ins keep being redrawn. expand, expandTrim and hide animate
 * desiredWidth, which onMeasure uses in place of the mode's width while an animation state is set.
 * The expanded width comes from the expanded timestamp array, so init and setMode or updateImages
 * must run before measuring or expanding.
 */
package com.caldavia.android.videos.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.caldavia.android.util.MetricsUtil;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.ScreenUtil;
import com.caldavia.android.videos.model.Clip;

public class FilmstripView extends View {
    private static final String TAG = FilmstripView.class.getSimpleName();

    @IntDef({SINGLE_FRAME_MODE, FULL_EXPANDED_MODE, TRIM_MODE, HIDDEN_MODE})
    public @interface FilmstripMode {}
    public static final int SINGLE_FRAME_MODE = 0;
    public static final int FULL_EXPANDED_MODE = 1;
    public static final int TRIM_MODE = 2;
    public static final int HIDDEN_MODE = 3;

    @IntDef({NO_ANIMATION, SINGLE_TO_EXPANDED, EXPAND_TO_TRIM, EXPAND_TO_HIDDEN})
    private @interface AnimationState {}
    private static final int NO_ANIMATION = 0;
    private static final int SINGLE_TO_EXPANDED = 1;
    private static final int EXPAND_TO_TRIM = 2;
    private static final int EXPAND_TO_HIDDEN = 3;

    /**
     * Duration in milliseconds for each width slide and for each thumbnail's fade-in.
     */
    private final int THUMBNAIL_ANIMATE_TIME = 300;

    /**
     * One thumbnail for every started four seconds, e.g. 10000 ms gives 2.5, rounded up to 3.
     */
    public static int getNumClipsForLength(long length) {
        return (int)Math.ceil(length / 4000.0f);
    }

    /**
     * Screen width less two strip-height margins and two trim side margins.
     */
    public static int getTrimWidth() {
        return ScreenUtil.INSTANCE.getScreenWidth() - VideoDimensions.getClipStripHeight() * 2 - TrimView.BACKGROUND_SIDE_MARGIN * 2;
    }

    /**
     * Timestamps in milliseconds of the thumbnails shown in expanded and trim modes; drawing reads
     * the trim array only in TRIM_MODE.
     */
    private long[] timelineBitmapsExpanded;
    private long[] timelineBitmapsTrim;
    private int viewWidth;
    private int viewHeight;
    private Clip clip;
    @AnimationState
    private int animationState = NO_ANIMATION;
    @FilmstripMode
    private int currentMode = SINGLE_FRAME_MODE;
    private Paint paint;
    /**
     * Width that onMeasure reports while animationState is anything but NO_ANIMATION.
     */
    private int desiredWidth = -1;
    private int cornerRadius = MetricsUtil.INSTANCE.dpToPx(8);

    public FilmstripView(Context context) {
        super(context);
        setup();
    }

    public FilmstripView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public FilmstripView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        setAlpha(0.99f);
    }

    public void init(Clip clip) {
        this.clip = clip;
    }

    public void clearAnimationState() {
        animationState = NO_ANIMATION;
    }

    /**
     * Rebuilds the timestamps for the new mode before remeasuring so the next draw uses the
     * matching array.
     */
    public void setMode(@FilmstripMode int mode) {
        this.currentMode = mode;
        updateImages(currentMode);
        requestLayout();
    }

    /**
     * Slides the width from one square (viewHeight) to the expanded width, or back when reverse is
     * set; the mode is set to expanded at once so the whole strip is drawn during the slide.
     */
    @SuppressWarnings("UnusedParameters")
    public void expand(final boolean reverse) {
        int expandedWidth = getExpandedWidth();
        ValueAnimator slide = ValueAnimator.ofInt(viewHeight, expandedWidth);
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                desiredWidth = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        slide.setDuration(THUMBNAIL_ANIMATE_TIME);
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animationState = NO_ANIMATION;
                currentMode = reverse ? SINGLE_FRAME_MODE : FULL_EXPANDED_MODE;
            }
        });

        animationState = SINGLE_TO_EXPANDED;
        // Matches the animator's first value, so the first measure before any update does not
        // jump.
        desiredWidth = reverse ? expandedWidth : viewHeight;
        currentMode = FULL_EXPANDED_MODE;

        if (!reverse) {
            slide.start();
        } else {
            slide.reverse();
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void expandTrim(final boolean reverse) {
        int trimWidth = getTrimWidth();
        ValueAnimator slide = ValueAnimator.ofInt(getExpandedWidth(), trimWidth);
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                desiredWidth = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        slide.setDuration(THUMBNAIL_ANIMATE_TIME);
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animationState = NO_ANIMATION;
                setMode(reverse ? FULL_EXPANDED_MODE : TRIM_MODE);
            }
        });

        animationState = EXPAND_TO_TRIM;
        desiredWidth = reverse ? trimWidth : getExpandedWidth();
        if (!reverse) {
            slide.start();
        } else {
            slide.reverse();
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void hide(final boolean reverse, boolean instant) {
        if (instant) {
            setMode(reverse ? FULL_EXPANDED_MODE : HIDDEN_MODE);
            return;
        }

        ValueAnimator slideToHidden = ValueAnimator.ofInt(getExpandedWidth(), 0);
        slideToHidden.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                desiredWidth = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        slideToHidden.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animationState = NO_ANIMATION;
                if (!reverse) {
                    setMode(HIDDEN_MODE);
                } else {
                    setMode(FULL_EXPANDED_MODE);
                }
            }
        });
        slideToHidden.setDuration(THUMBNAIL_ANIMATE_TIME);

        animationState = EXPAND_TO_HIDDEN;
        // The mode becomes hidden before the slide, but onMeasure keeps using desiredWidth until
        // the end listener clears the animation state.
        setMode(HIDDEN_MODE);
        // TODO: clear bitmaps?
        if (!reverse) {
            slideToHidden.start();
        } else {
            slideToHidden.reverse();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint == null) {
            paint = new Paint();
        }
        updateDimens();

        drawAllImages(canvas);
        FilmStripBitmapCache.getInstance().flush();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is fixed by the clip dimensions; width follows the animation or the current mode.
        int h = VideoDimensions.getClipHeight();
        viewHeight = h;
        int w;
        if (animationState != NO_ANIMATION) {
            w = desiredWidth;
        } else {
            switch (currentMode) {
                case FULL_EXPANDED_MODE:
                    w = getExpandedWidth();
                    break;
                case TRIM_MODE:
                    w = getTrimWidth();
                    break;
                case HIDDEN_MODE:
                    w = 0;
                    break;
                case SINGLE_FRAME_MODE:
                    w = h;
                    break;
                default:
                    w = ViewGroup.LayoutParams.MATCH_PARENT;
                    break;
            }
        }
        setMeasuredDimension(w, h);
    }

    /**
     * One square per timestamp, e.g. 3 timestamps at a height of 120 px give 360 px.
     */
    private int getExpandedWidth() {
        return timelineBitmapsExpanded.length * viewHeight;
    }

    private void updateDimens() {
        viewHeight = getHeight();
        viewWidth = getWidth();
    }

    /**
     * The parent's left edge is added to each thumbnail's x position so visibility can be tested
     * against the screen width.
     */
    private synchronized void drawAllImages(Canvas canvas) {
        ViewParent parent = getParent();
        int offset = 0;
        if (parent != null) {
            offset = ((View)parent).getLeft();
        }

        canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
        float screenRight = ScreenUtil.INSTANCE.getScreenWidth();

        float startX = 0;

        RectF bounds;
        int height = 0;
        long[] timelineBitmaps;
        if (currentMode == TRIM_MODE) {
            timelineBitmaps = timelineBitmapsTrim;
        } else {
            timelineBitmaps = timelineBitmapsExpanded;
        }
        height = viewHeight;
        bounds = new RectF(0, 0, height, viewHeight);

        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        // The black rounded rectangle acts as a mask: with SRC_IN, bitmaps land only where it is
        // opaque, which rounds the strip's corners.
        canvas.drawRoundRect(new RectF(startX, 0, startX + viewWidth, viewHeight), cornerRadius, cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Rect srcRect = null;
        for (int i = 0; i < timelineBitmaps.length; i++) {
            // Only thumbnails whose left or right edge falls on screen are requested, so
            // off-screen frames are never queued for extraction.
            if (isInRange(bounds.left, offset, screenRight) || isInRange(bounds.right, offset, screenRight)) {
                FilmStripBitmapCache.ResultEntry result = FilmStripBitmapCache.getInstance().requestBitmap(clip.getFile(), timelineBitmaps[i]);
                if (result != null && result.bitmap != null) {
                    Bitmap b = result.bitmap;

                    if (srcRect == null) {
                        // The square source crop comes from the first bitmap drawn and is reused
                        // for the rest.
                        srcRect = QUtil.getSquareRect(b);
                    }

                    // Resize if past the view's right edge
                    if (bounds.right > startX + viewWidth) {

                        // Example: width 300, height 120, third square spanning 240 to 360;
                        // newWidth is 60, displayPercent 0.5, so only the left half of the source
                        // is drawn.
                        float newWidth = startX + viewWidth - (bounds.right - height);
                        float displayPercent = newWidth / height;
                        int newSrcRightVals = (int) (displayPercent * (srcRect.right - srcRect.left));

                        srcRect = new Rect(srcRect);
                        srcRect.right = srcRect.left + newSrcRightVals;
                        // In that example the right edge moves from 360 to 300, meeting the view's
                        // edge.
                        bounds.right += newWidth - height;
                    }

                    // Opacity rises linearly over 300 ms from timeAdded, e.g. 150 ms after storing
                    // gives 127, and it stays at 255 from then on.
                    int alpha = (int)Math.min(255, 255 * (((float)(System.currentTimeMillis() - result.timeAdded)) / THUMBNAIL_ANIMATE_TIME));
                    paint.setAlpha(alpha);
                    canvas.drawBitmap(b, srcRect, bounds, paint);
                }
            }

            // Moves to the next square whether or not this thumbnail was drawn, so gaps stay in
            // place until their frames arrive.
            bounds.left += height;
            bounds.right += height;

            if (currentMode == SINGLE_FRAME_MODE) {
                // break after the first frame
                break;
            }
        }

        paint.setXfermode(null);
    }

    /**
     * True when the x position, shifted into screen coordinates, lies between 0 and the screen
     * width inclusive.
     */
    private boolean isInRange(float left, float offset, float right) {
        return (left + offset >= 0 && left + offset <= right);
    }

    /**
     * Trim mode fills the trim width with squares, e.g. 1000 px at height 120 gives 8.33, rounded
     * up to 9; other modes count by trimmed length, and any unknown mode yields -1.
     */
    private int getNumImages(@FilmstripMode int mode) {
        int numImages = -1;
        switch (mode) {
            case SINGLE_FRAME_MODE:
            case FULL_EXPANDED_MODE:
            case HIDDEN_MODE:
                numImages =
                        getNumClipsForLength(clip.getTrimmedLength());
                break;
            case TRIM_MODE:
                numImages = (int) Math.ceil((float) getTrimWidth() / viewHeight);
                break;
        }
        return numImages;
    }

    public synchronized void updateImages(final @FilmstripMode int forMode) {
        // Span and start follow currentMode, not forMode: trim mode covers the whole clip from 0,
        // other modes only the trimmed part from its start.
        long trimLength = currentMode == TRIM_MODE ? clip.getLength() : clip.getTrimmedLength();
        long startOffset = currentMode == TRIM_MODE ? 0 : clip.getClipStart();
        // Before layout the height is 0 and the trim count would divide by it, so the update is
        // retried once on the next layout change.
        if (getHeight() == 0 && forMode == TRIM_MODE) {
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    updateDimens();
                    // Retry once the view has been laid out
                    updateImages(forMode);
                    removeOnLayoutChangeListener(this);
                }
            });
            return;
        }

        int numImages = getNumImages(forMode);

        long[] toUpdate;

        if (forMode == TRIM_MODE) {
            // The trim array is allocated once and reused, while the expanded array is rebuilt on
            // every call.
            if (timelineBitmapsTrim == null) {
                timelineBitmapsTrim = new long[numImages];
            }
            toUpdate = timelineBitmapsTrim;
        } else {
            toUpdate = timelineBitmapsExpanded = new long[numImages];
        }

        for (int i = 0; i < numImages; i++) {
            // Evenly spaced with integer division, e.g. a length of 10000 over 3 images steps by
            // 3333: start, start+3333, start+6666.
            toUpdate[i] = startOffset + ((trimLength / numImages) * i);
        }
    }
}
