package com.caldavia.android.view;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;

import java.util.Map;

/**
 * getHeight, setOnTouchListener and scrollTo match the signatures of View methods, so a View
 * subclass satisfies them as it is.
 */
public interface QWebviewInterface {

    /*
     * Load the page, based on the URL, without any extra headers.
     */
    void loadPage(String url);

    /*
     * Load the page, based on the URL, with extra headers.
     */
    void loadPage(String url, Map<String, String> headers);

    /**
     * Load the page from the given base URL and content.
     */
    void loadPage(String baseUrl, String html);

    /*
     * Get the title of the current page.
     */
    String getTitle();

    /*
     * Get the original URL of the currently loaded page.
     */
    String getOriginalUrl();

    /*
     * Get the loading progress.
     */
    int getProgress();

    /**
     * Return the content height.
     */
    int getContentHeight();

    /**
     * Return the view's height.
     */
    int getHeight();

    void setOnTouchListener(View.OnTouchListener onTouchListener);

    /**
     * Return current scroll position Y.
     */
    int getScrollPosY();

    /**
     * Scroll to position.
     */
    void scrollTo(int x, int y);

    /**
     * Evaluate the given script in the page.
     */
    void evaluateJavascript(String script, ValueCallback<String> callback);

    /**
     * Set caret position.
     */
    boolean setCaretPos(int pos);

    /**
     * The arguments follow the order of View.onScrollChanged: new left, new top, old left, old
     * top.
     */
    static interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    // Register an OnScrollChangedListener object that is triggered when webview is scrolled.
    void registerOnScrollChangedListener(OnScrollChangedListener listener);

    /**
     * Receives each touch event together with the view it was delivered to.
     */
    static interface OnTouchEventListener {
        void onTouchEvent(MotionEvent ev, View sender);
    }

    // Register an OnTouchEventListener object that is triggered when webview is touched.
    void registerOnTouchEventListener(OnTouchEventListener listener);

    static interface OnPaintCallback {
        public void onPaint();
    }

}
