package com.caldavia.android.view;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/*
 Contextual ViewPager; this ViewPager will only be able to scroll in certain contexts.
 */

public class QViewPager extends ViewPager {
    /**
     * -1 means no ACTION_DOWN has been seen in the current gesture.
     */
    private float oldX = -1;
    private boolean swipeEnabled = true;
    private boolean scrollingRight = true;
    private boolean isInlineSuggestions = false;
    public QViewPager(Context context) {
        super(context);
    }

    public QViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!shouldPage(event)) {
            // Paging is disabled, so the event is not intercepted
            return false;
        }

        // If the base class throws IllegalArgumentException here, the event is simply not
        // intercepted.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e){
            // Precautionary
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!shouldPage(event)) {
            // Paging is disabled, so the event is not handled
            return false;
        }

        return super.onTouchEvent(event);
    }

    /*
     * Returns true if scrolling horizontally is enabled.
     */
    private boolean shouldPage(MotionEvent event) {
        // Lifting the finger or a cancel resets every flag. The UP or CANCEL event itself then
        // passes through, so the base pager always sees the gesture end.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            swipeEnabled = true;
            scrollingRight = true;
            isInlineSuggestions = false;
            oldX = -1;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            oldX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Outside inline-suggestion mode, the flags are used as they are, without tracking
            // direction.
            if (!isInlineSuggestions) {
                return swipeEnabled && scrollingRight;
            }

            // Finger moving right (x from 100 to 120) disables paging until the next UP. Moving
            // left keeps scrollingRight true.
            float curX = event.getX();
            if (oldX < curX) {
                scrollingRight = false;
                swipeEnabled = false;
            } else {
                scrollingRight = true;
            }
            oldX = curX;
        }

        return swipeEnabled && scrollingRight;
    }

    /**
     * Also switches to inline-suggestion mode, where direction is tracked, until the next
     * ACTION_UP or ACTION_CANCEL.
     */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        isInlineSuggestions = true;
    }

}
