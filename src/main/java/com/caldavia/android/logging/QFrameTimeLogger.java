package com.caldavia.android.logging;

import android.view.MotionEvent;
import android.view.View;

import com.caldavia.android.fragments.qwvf.QWebView;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.util.QUtil;

/**
 * Measures the time between scroll updates of the web view
 * and passes them back up as frame time measurements
 */
public class QFrameTimeLogger extends QClientPerformanceLoggingHelper implements QWebView.OnTouchEventListener, QWebView.OnScrollChangedListener {

    private static final String FRAME_TIME_KEY = "frame_time";
    private static final int FRAME_TIME_MAX_VALUE = 2000;

    private long lastScrollTime;

    QFrameTimeLogger(QClientPerformanceLogger.HelperCreated action, QClientPerformanceLogger.NewMeasurement callback) {
        super(action, callback);
    }

    /**
     * Listens for both touches and scrolls on the controller's web view.
     */
    void registerFragment(QWebViewController controller) {
        QWebView qWebView = controller.getWebview();
        qWebView.registerOnTouchEventListener(this);
        qWebView.registerOnScrollChangedListener(this);
    }

    @Override
    String getLoggingKey() {
        return FRAME_TIME_KEY;
    }

    @Override
    int getMaxValue() {
        return FRAME_TIME_MAX_VALUE;
    }

    @Override
    public void onTouchEvent(MotionEvent ev, View originator) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // In case a scroll is canceled and the verticalScrollOffset goes back to 0
            lastScrollTime = -1L;
        }
    }

    @Override
    public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // Intentionally record the time first, in order as close to the draw frame as possible..
        long current = System.currentTimeMillis();
        int deltaTime = (int) (current - lastScrollTime);

        float pixelsMoved = Math.abs(QUtil.pxToDp(top - oldTop));

        // Only record measurements if the screen is moving. We don't want to spike results right
        // after the user taps
        if (lastScrollTime != -1L
                && lastScrollTime != current
                && pixelsMoved / (current - lastScrollTime) >= 0.1) {
            addMeasurement(deltaTime);
        }

        // The baseline moves on every scroll, even when nothing is recorded.
        lastScrollTime = current;
    }
}
