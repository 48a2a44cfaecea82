package com.caldavia.android.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Throttle touches so the user can't just tap through a whole form.
 *
 * Record the time between successive down touch events.  Ignore the taps that
 * come sooner than some threshold, and pass the rest.  Reduce the threshold
 * every time the user taps too quickly.
 */
public class DebounceTouch {
    private static final float MIN_DELAY_BACKOFF = 0.75f;
    private static final long MIN_DELAY_DEFAULT = 600;  // 0.6 seconds

    private long mNow = 0;
    private long mLastClickTime = 0;
    private boolean mSkipTap = false;
    private long mMinDelay = MIN_DELAY_DEFAULT;
    private boolean dragged = false;
    private final DragDetector mDragDetector;

    /**
     * @param context the Context, required for getting the touch slop
     */
    public DebounceTouch(final Context context) {
        this.mDragDetector = new DragDetector(context);
    }

    /**
     * Allow or block the click event.
     * @param e the click event
     * @return should the click event be ignored
     */
    public boolean ignore(final MotionEvent e) {
        mNow = System.currentTimeMillis();
        switch (e.getActionMasked()) {
            // A second finger lifting is always swallowed.
            case MotionEvent.ACTION_POINTER_UP:
                return true;
            case MotionEvent.ACTION_DOWN:
                mDragDetector.setActionDown(e);
                long delay = mNow - mLastClickTime;
                mLastClickTime = mNow;
                // A tap that comes right after a drag is never skipped, however quick it is.
                mSkipTap = (dragged) ? false : (delay < mMinDelay);
                dragged = false;
                // Each skipped tap cuts the threshold by a quarter: 600, 450, 337, 252 ms, and so
                // on. Any tap that is passed resets it to 600.
                mMinDelay = mSkipTap ? ((long)(mMinDelay * MIN_DELAY_BACKOFF)) : MIN_DELAY_DEFAULT;
                return mSkipTap;
            case MotionEvent.ACTION_UP:
                mDragDetector.setActionUp(e);
                if(mDragDetector.dragged()){
                    dragged = true;
                    return false;
                }
                // An up is blocked exactly when its down was blocked, unless the finger moved
                // beyond the touch slop.
                return mSkipTap;
            default:
                return false;
        }
    }

    private class DragDetector {
        private final long mTouchSlop;

        DragDetector(final Context context) {
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        private float actionDownCoordY = 0.0f, actionUpCoordY = 0.0f;
        private float actionDownCoordX = 0.0f, actionUpCoordX = 0.0f;

        void setActionDown(MotionEvent actionDown) {
            this.actionDownCoordX = actionDown.getX(0);
            this.actionDownCoordY = actionDown.getY(0);
        }

        void setActionUp(MotionEvent actionUp) {
            this.actionUpCoordX = actionUp.getX(0);
            this.actionUpCoordY = actionUp.getY(0);
        }

        private float getXDiff() {
            return Math.abs(actionUpCoordX - actionDownCoordX);
        }

        private float getYDiff() {
            return Math.abs(actionUpCoordY - actionDownCoordY);
        }

        /**
         * Only the down and up positions of pointer 0 are compared. A path that wanders off and
         * comes back within the slop is not a drag.
         */
        boolean dragged() {
            return getXDiff() > mTouchSlop || getYDiff() > mTouchSlop;
        }
    }


}
