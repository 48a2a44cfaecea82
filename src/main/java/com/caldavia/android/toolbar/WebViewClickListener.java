package com.caldavia.android.toolbar;

import android.view.MotionEvent;
import android.view.View;

import com.caldavia.android.fragments.qwvf.QWebView;
import com.caldavia.android.util.MetricsUtil;

/**
 * A touch sequence that is not cancelled counts as a click unless it moves more than
 * SCROLL_THRESHOLD dp from the down point on either axis. For example, moving from (100,50) to
 * (105,62) is 12 dp vertically, so no click fires.
 */
class WebViewClickListener implements View.OnTouchListener, QWebView.OnTouchEventListener {
    // The amount of movement (in dp) tolerated before a click is discarded.
    private static final float SCROLL_THRESHOLD = 10.0f;

    private boolean startedOnClick = false;
    private View.OnClickListener mClickListener;
    private float mStartX;
    private float mStartY;

    WebViewClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Coordinates are converted to dp so the threshold does not depend on screen density.
        float x = MetricsUtil.pxToDp(Math.round(event.getX()));
        float y = MetricsUtil.pxToDp(Math.round(event.getY()));

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mStartX = x;
                mStartY = y;
                startedOnClick = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startedOnClick &&
                        (Math.abs(mStartX - x) > SCROLL_THRESHOLD ||
                         Math.abs(mStartY - y) > SCROLL_THRESHOLD)) {
                    // Movement exceeded the scroll threshold.
                    startedOnClick = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                startedOnClick = false;
                break;
            case MotionEvent.ACTION_UP:
                if (startedOnClick) {
                    mClickListener.onClick(v);
                    v.performClick();
                }
                break;
        }
        // Returning false never consumes the event, so the view still handles it, for example for
        // scrolling.
        return false;
    }

    @Override
    public void onTouchEvent(MotionEvent event, View view) {
        // Touch events delivered by the QWebView go through the same handling as onTouch().
        onTouch(view, event);
    }
}
