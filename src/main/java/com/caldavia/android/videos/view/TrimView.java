/*
 * Draws a trim selector over a video timeline and turns touches into start, end and seek times,
 * all in milliseconds because the playing seek line advances by wall-clock milliseconds. setTimes
 * comes first: every time-to-pixel mapping divides by totalLength. onDraw rereads the view size on
 * each pass, then draws the border, the dim overlays, the two thumbs and, unless a thumb is held,
 * the white seek line. onTouchEvent picks the end thumb, then the start thumb, else a seek on
 * ACTION_DOWN, moves that item on ACTION_MOVE and reports each change through
 * SelectionChangeListener. While playing, onDraw invalidates itself so the seek line follows the
 * clock until seekPause folds the elapsed time into seekPosition.
 */
package com.caldavia.android.videos.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.caldavia.android.R;
import com.caldavia.android.util.MetricsUtil;
import com.caldavia.android.util.QUtil;

import java.lang.annotation.Retention;

import static java.lang.annotation.RetentionPolicy.SOURCE;

/**
 * A view that allows you to visually crop a video.
 *
 * Can show 2 thumbs, representing a start and a finish of video.
 * Everything outside the region between start and end, excluding them, will become dim.
 * Current seek position is also shown as a white line.
 *
 * Handles touches to control the position of these items.
 *
 * Doesn't handle the actual video player.
 */
public class TrimView extends View {

    private static final String TAG = "TrimView";

    /**
     * Lint-only marker limiting getThumbRect's rectType argument to the three constants below;
     * SOURCE retention leaves no trace of it at runtime.
     */
    @Retention(SOURCE)
    @IntDef({TOUCH_RECT, BITMAP_RECT, BACKGROUND_RECT})
    private @interface RectType {}
    private static final int TOUCH_RECT = 0;
    private static final int BITMAP_RECT = 1;
    private static final int BACKGROUND_RECT = 2;

    /**
     * Thumb width in pixels. Half of it is the side margin, and positionToXCoord insets the
     * timeline by another half, so a thumb at time 0 or at totalLength still fits inside the view.
     */
    private final static int THUMB_WIDTH = MetricsUtil.INSTANCE.dpToPx(15);
    public final static int BACKGROUND_SIDE_MARGIN = THUMB_WIDTH / 2;
    private final static int SEEK_WIDTH = MetricsUtil.INSTANCE.dpToPx(7);
    private final static int SEEK_RADIUS = MetricsUtil.INSTANCE.dpToPx(3.5f);
    /**
     * Touch states are distinct bits so onDraw and getBorderColor can test several at once with a
     * mask; touchState only ever holds one of them.
     */
    private final int NO_SELECTION = 1;
    private final int START_THUMB = 2;
    private final int END_THUMB = 4;
    private final int SEEK = 8;
    private final int backgroundColorUnselected = 0xcc000000;
    /**
     * Selected and unselected thumbs use the same drawables, so selecting a thumb does not change
     * its image, only the border color.
     */
    private final int thumbStartResource = R.drawable.trim_handle_left;
    private final int thumbStartSelectedResource = R.drawable.trim_handle_left;
    private final int thumbEndResource = R.drawable.trim_handle_right;
    private final int thumbEndSelectedResource = R.drawable.trim_handle_right;
    private final float BORDER_WIDTH = MetricsUtil.INSTANCE.dpToPx(3);
    private final int BORDER_RADIUS = MetricsUtil.INSTANCE.dpToPx(4);


    private int touchState = NO_SELECTION;
    /**
     * X of the previous touch event; ACTION_MOVE turns the distance from it into a time delta for
     * the held thumb.
     */
    private float lastXTouch;
    /**
     * Times in milliseconds. totalLength is the divisor of every time-to-pixel mapping, so it
     * should be set through setTimes before the first draw.
     */
    private long startPosition;
    private long endPosition;
    private long seekPosition;
    private long totalLength;
    private Bitmap thumbStartBitmap;
    private Bitmap thumbStartSelectedBitmap;
    private Bitmap thumbEndBitmap;
    private Bitmap thumbEndSelectedBitmap;
    private SelectionChangeListener selectionChangeListener;
    private int viewWidth;
    private int viewHeight;
    private Paint paint;
    /**
     * Wall-clock time of the last seekPlay; while isPlaying, the drawn seek time is seekPosition
     * plus the time elapsed since then.
     */
    private long playStartTime = -1;
    private boolean isPlaying = false;

    /**
     * Callbacks fired from onTouchEvent: onSeek for taps and drags on the timeline, onStartChanged
     * or onEndChanged after every move of a thumb, and onTouchStart and onTouchEnd around a
     * gesture.
     */
    public interface SelectionChangeListener {
        void onStartChanged(long startTime);
        void onEndChanged(long endTime);
        void onSeek(long seekTime);
        void onTouchStart();
        void onTouchEnd();
    }

    public TrimView(Context context) {
        super(context);
        setup();
    }

    public TrimView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public TrimView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Replaces the no-op listener installed by setup; passing null makes the next touch throw,
     * since onTouchEvent calls the listener without a null check.
     */
    public void setSelectionChangeListener(SelectionChangeListener selectionChangeListener) {
        this.selectionChangeListener = selectionChangeListener;
    }

    /**
     * Returns a listener whose callbacks do nothing, so onTouchEvent can call it unconditionally
     * before a real one is set.
     */
    private SelectionChangeListener getDummySelectionChangeListener() {
        return new SelectionChangeListener() {
            @Override
            public void onStartChanged(long startTime) {

            }

            @Override
            public void onEndChanged(long endTime) {

            }

            @Override
            public void onSeek(long seekTime) {

            }

            @Override
            public void onTouchStart() {

            }

            @Override
            public void onTouchEnd() {

            }
        };
    }

    /**
     * Shared by all constructors: decodes the four thumb bitmaps once, installs the no-op listener
     * and clears the View flag that would otherwise skip onDraw.
     */
    private void setup() {
        Resources r = getResources();
        thumbStartBitmap = BitmapFactory.decodeResource(r, thumbStartResource);
        thumbStartSelectedBitmap = BitmapFactory.decodeResource(r, thumbStartSelectedResource);
        thumbEndBitmap = BitmapFactory.decodeResource(r, thumbEndResource);
        thumbEndSelectedBitmap = BitmapFactory.decodeResource(r, thumbEndSelectedResource);
        selectionChangeListener = getDummySelectionChangeListener();
        setWillNotDraw(false);
    }

    /**
     * Sets the resting seek time without redrawing; the line moves on the next invalidate, and
     * while playing the elapsed time is added on top of this base.
     */
    public void setSeekTime(long time) {
        seekPosition = time;
    }

    /**
     * Starts the clock from the current seekPosition and invalidates once; onDraw then keeps
     * invalidating itself for as long as isPlaying stays true.
     */
    public void seekPlay() {
        playStartTime = System.currentTimeMillis();
        isPlaying = true;
        invalidate();
    }

    /**
     * Adds the time played since seekPlay to seekPosition, capped at endPosition, so the line
     * stays where playback stopped; it does nothing when not playing. E.g. seekPosition 2000,
     * paused 1500 ms later with endPosition 3000, gives 3000.
     */
    public void seekPause() {
        if (isPlaying) {
            long delta = System.currentTimeMillis() - playStartTime;
            seekPosition = Math.min(seekPosition + delta, endPosition);
            isPlaying = false;
        }
    }

    /**
     * Callers supply 0 <= start <= end <= totalLength; the drag limits in onTouchEvent rely on
     * that ordering. The seek line is parked at the new start.
     */
    public void setTimes(long totalLength, long startPosition, long endPosition) {
        this.totalLength = totalLength;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.seekPosition = startPosition;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (paint == null) {
            paint = new Paint();
        }
        // All geometry below derives from viewWidth and viewHeight, so they are refreshed before
        // any drawing.
        updateDimens();
        // Order matters: the overlays paint inside the border, and the thumbs are drawn after them
        // so they sit on top.
        drawBorder(canvas);
        drawProgressOverlay(canvas);
        drawThumbs(canvas);
        if ((touchState & (SEEK | NO_SELECTION)) != 0) {
            drawSeekPosition(canvas);
        }

        if (isPlaying) {
            invalidate(); // repeat onDraw to continuously update seek position.
            // this view doesn't host the player, so it can't respond to events.
            // it will continuously repeat onDraw and listen to time while it's playing.
        }
    }

    /**
     * Timeline width between the two side margins, which comes to viewWidth minus one thumb width.
     */
    private float getBackgroundTotalWidth() {
        return viewWidth - (2 * BACKGROUND_SIDE_MARGIN);
    }

    /**
     * Strokes a rounded rectangle from one border width outside the start x to one outside the end
     * x. The stroke is centred on the rect edges, so top and bottom are inset by half a stroke to
     * stay inside the view. The style is set back to FILL because later drawing shares the same
     * Paint.
     */
    private void drawBorder(Canvas canvas) {
        // Draw border around trimmed area

        float left = positionToXCoord(startPosition) - BORDER_WIDTH;
        float right = positionToXCoord(endPosition) + BORDER_WIDTH;
        float top = BORDER_WIDTH / 2;
        float bottom = viewHeight - BORDER_WIDTH / 2;

        RectF rect = new RectF(left, top, right, bottom);
        paint.setColor(getBorderColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(BORDER_WIDTH);
        paint.setAntiAlias(true); // softens corners
        canvas.drawRoundRect(rect, BORDER_RADIUS, BORDER_RADIUS, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Dims two rounded bands, one from the left margin to the start x and one from the end x to
     * the right margin, between the top and bottom border strokes.
     */
    private void drawProgressOverlay(Canvas canvas) {
        float totalWidth = getBackgroundTotalWidth();

        int leftSideLimit = positionToXCoord(startPosition);
        int rightSideLimit = positionToXCoord(endPosition);

        RectF leftRect = new RectF(0 + BACKGROUND_SIDE_MARGIN, getImageTimelineTop(), leftSideLimit, getImageTimelineBottom());
        RectF rightRect = new RectF(rightSideLimit, getImageTimelineTop(), totalWidth + BACKGROUND_SIDE_MARGIN, getImageTimelineBottom());

        paint.setColor(backgroundColorUnselected);
        canvas.drawRoundRect(leftRect, BORDER_RADIUS, BORDER_RADIUS, paint);

        paint.setColor(backgroundColorUnselected);
        canvas.drawRoundRect(rightRect, BORDER_RADIUS, BORDER_RADIUS, paint);
    }

    private float getImageTimelineBottom() {
        return viewHeight - BORDER_WIDTH;
    }

    private float getImageTimelineTop() {
        return BORDER_WIDTH;
    }

    private void drawThumbs(Canvas canvas) {
        // Draw the thumbs at the edge of the shaded overlays:
        drawThumb(canvas, startPosition, touchState == START_THUMB, true);
        drawThumb(canvas, endPosition, touchState == END_THUMB, false);
    }

    /**
     * Maps a time to the x of its trim edge; the timeline is inset by the margin plus half a thumb
     * on each side. With viewWidth 1000 and THUMB_WIDTH 40, time 0 maps to 40, totalLength maps to
     * 960, and half of totalLength maps to 40 + 0.5 * 920 = 500.
     */
    private int positionToXCoord(long position) {
        float progress = (float) position / totalLength;
        float paddedWidth = getBackgroundTotalWidth();
        int trimWidth = THUMB_WIDTH;
        return (int) (BACKGROUND_SIDE_MARGIN + (trimWidth / 2) + progress * (paddedWidth - trimWidth));
    }

    /**
     * The start thumb sits just left of its edge and the end thumb just right of it, so neither
     * covers the selected span. BACKGROUND_RECT is THUMB_WIDTH by the view height, BITMAP_RECT
     * takes the unselected bitmap's own size, and TOUCH_RECT is the background rect widened 1.5
     * times and made 2 times taller about the same centre.
     */
    private RectF getThumbRect(long position, @RectType int rectType, boolean isStart) {
        Bitmap bitmap = isStart ? thumbStartBitmap : thumbEndBitmap;

        int offset = positionToXCoord(position);

        int thumbCenterX = isStart ? offset - THUMB_WIDTH / 2 : offset + THUMB_WIDTH / 2;

        boolean forTouch = rectType == TOUCH_RECT;

        // Touch area is enlarged to make the thumbs easier to grab
        float multiplierWidth = forTouch ? 1.5f : 1.0f;
        float multiplierHeight = forTouch ? 2.0f : 1.0f;

        float width = rectType == BITMAP_RECT ? bitmap.getWidth() : THUMB_WIDTH;
        float height = rectType == BITMAP_RECT ? bitmap.getHeight() : viewHeight;

        float trimLeft = thumbCenterX - multiplierWidth * (width / 2f);
        float trimRight = trimLeft + multiplierWidth * width;

        float trimTop = (viewHeight / 2f) - multiplierHeight * (height / 2f);
        float trimBottom = trimTop + multiplierHeight * height;

        return new RectF(trimLeft, trimTop, trimRight, trimBottom);
    }

    /**
     * Black while the selection covers the whole clip and no thumb is held; any trim, or grabbing
     * a thumb, switches the border and thumb backgrounds to the highlight color.
     */
    private int getBorderColor() {
        int color;
        if (startPosition == 0 && endPosition == totalLength && (touchState & (START_THUMB | END_THUMB)) == 0) {
            color = Color.BLACK;
        } else {
            color = QUtil.getColor(getResources(), R.color.clip_position_line_blue);
        }
        return color;
    }

    /**
     * Fills the thumb's rounded background, then draws a plain rect over it with the rounding
     * squared off on the side facing the selection so it joins the border flush, and finally draws
     * the handle bitmap.
     */
    private void drawThumb(Canvas canvas, long position, boolean selected, boolean isStart) {
        paint.setColor(getBorderColor());

        RectF backgroundRect = getThumbRect(position, BACKGROUND_RECT, isStart);
        canvas.drawRoundRect(backgroundRect, BORDER_RADIUS, BORDER_RADIUS, paint);
        if (isStart) {
            backgroundRect.left += BORDER_RADIUS;
        } else {
            backgroundRect.right -= BORDER_RADIUS;
        }
        canvas.drawRect(backgroundRect, paint);

        RectF rect = getThumbRect(position, BITMAP_RECT, isStart);

        Bitmap nonSelectedThumb = isStart ? thumbStartBitmap : thumbEndBitmap;
        Bitmap selectedThumb = isStart ? thumbStartSelectedBitmap : thumbEndSelectedBitmap;
        Bitmap selectedOrNot = selected ? selectedThumb : nonSelectedThumb;

        // SRC_IN keeps the bitmap's alpha but paints it solid white; the filter is cleared
        // afterwards because the Paint is reused for every draw.
        paint.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(selectedOrNot, null, rect, paint);
        paint.setColorFilter(null);
    }

    /**
     * While playing, adds elapsed wall-clock time to the base seek time, then bounds it to
     * startPosition..endPosition so the line stops at the end edge. E.g. base 1000 and 700 ms
     * elapsed with a span of 0..1500 gives 1500.
     */
    private float getSeekPosition() {
        float adjustedSeekPosition = seekPosition;
        if (isPlaying) {
            adjustedSeekPosition = seekPosition + (System.currentTimeMillis() - playStartTime);
        }
        adjustedSeekPosition = QUtil.bound(adjustedSeekPosition, startPosition, endPosition);
        return adjustedSeekPosition;
    }

    /**
     * Uses the same inset mapping as positionToXCoord but keeps the fractional progress, then
     * draws a white pill SEEK_WIDTH wide, centred on that x and spanning the full height.
     */
    private void drawSeekPosition(Canvas canvas) {
        float progress = getSeekPosition() / totalLength;
        float paddedWidth = getBackgroundTotalWidth();
        int trimWidth = THUMB_WIDTH;
        int seekCenterX = (int) (BACKGROUND_SIDE_MARGIN + (trimWidth / 2) + progress * (paddedWidth - trimWidth));
        RectF seekRect = new RectF(
                seekCenterX - SEEK_WIDTH / 2f,
                0,
                seekCenterX + SEEK_WIDTH / 2f,
                viewHeight);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(seekRect, SEEK_RADIUS, SEEK_RADIUS, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Hit testing runs only when no item is held. The end thumb is checked first, so
                // where the enlarged touch rects overlap, as with a short span, the end thumb
                // wins.
                if (touchState == NO_SELECTION) {
                    if (checkThumb(endPosition, x, y, false)) {
                        touchState = END_THUMB;
                    } else if (checkThumb(startPosition, x, y, true)) {
                        touchState = START_THUMB;
                    } else {
                        touchState = SEEK;
                        // Tapping the timeline stops the play clock, so the line stays at the
                        // tapped time instead of drifting.
                        isPlaying = false;
                        // A tap maps x with the same inset as the drawn seek line, limited to
                        // 0..totalLength.
                        float touchProgress = (x - BACKGROUND_SIDE_MARGIN - (THUMB_WIDTH / 2)) / (getBackgroundTotalWidth() - THUMB_WIDTH);
                        this.seekPosition = (long) QUtil.bound(touchProgress * totalLength, 0, totalLength);
                        selectionChangeListener.onSeek(seekPosition);
                    }
                    lastXTouch = x;
                    selectionChangeListener.onTouchStart();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Thumb drags are relative: the x moved since the previous event is scaled to time
                // over the timeline width, so moving by 10% of the width shifts a thumb by 10% of
                // totalLength.
                float distance = x - lastXTouch;
                float deltaTime = totalLength * (distance / getBackgroundTotalWidth());
                if (touchState == SEEK) {
                    // Seek drags map x absolutely, offset from the margin by half SEEK_WIDTH and
                    // scaled over the width less SEEK_WIDTH.
                    float progress = (x - BACKGROUND_SIDE_MARGIN - SEEK_WIDTH / 2) / (getBackgroundTotalWidth() - SEEK_WIDTH);
                    seekPosition = (long) QUtil.bound(progress * totalLength, 0, totalLength);
                    selectionChangeListener.onSeek(seekPosition);
                } else if (touchState == START_THUMB) {
                    // E.g. start 2000, end 5000: a delta of +2500 is bounded to +2000, leaving
                    // start at 4000, which is 1000 before the end.
                    startPosition += QUtil.bound(deltaTime, -startPosition, endPosition - 1000 - startPosition); // At least 1 second.
                    startPosition = QUtil.bound(startPosition, 0, totalLength);
                    selectionChangeListener.onStartChanged(startPosition);
                } else if (touchState == END_THUMB) {
                    // E.g. start 3000, end 5000: a delta of -1500 is bounded to -1000, leaving end
                    // at 4000, which is 1000 after the start.
                    endPosition += QUtil.bound(deltaTime, startPosition + 1000 - endPosition, totalLength - endPosition); // At least 1 second.
                    endPosition = QUtil.bound(endPosition, 0, totalLength);
                    selectionChangeListener.onEndChanged(endPosition);
                }
                invalidate();
                lastXTouch = x;
                break;
            case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture ends the same way as a lift.
            case MotionEvent.ACTION_UP:
                selectionChangeListener.onTouchEnd();
                // Only a seek gesture keeps its chosen time; after a thumb drag the seek line
                // returns to startPosition.
                if (touchState != SEEK) {
                    seekPosition = startPosition;  // Set the seek bar at the start time of the trim view
                }
                touchState = NO_SELECTION;
                invalidate();
                break;
        }
        return true;
    }

    private void updateDimens() {
        viewHeight = getHeight();
        viewWidth = getWidth();
    }

    /**
     * The touch rect is twice the view height, so any y inside the view passes and only x decides
     * the hit.
     */
    private boolean checkThumb(long timePosition, float x, float y, boolean isStart) {
        RectF rect = getThumbRect(timePosition, TOUCH_RECT, isStart);
        return rect.contains(x, y);
    }
}
