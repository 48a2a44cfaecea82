/*
 * Tracks whether a page has started loading, has painted, is visible, is obscured or has been
 * navigated away from. It reports load events to JavaScript and folds the other states into one
 * readable or not-readable signal. init must run before any other method, because the sender is
 * created only there. Readability messages are sent only when the combined state changes, so
 * canReadStart and canReadEnd always alternate.
 */
package com.caldavia.android.links;

import com.caldavia.android.fragments.qwvf.QWebViewController;

/**
 * WebView stats are pretty confusing. This class makes sense of these
 * confusing varied stats. We make sense of them and provide external
 * coherent information.
 */
public class PageStats {

    private boolean mHasStartedLoading;
    private boolean mHasPagePainted;
    private boolean mIsPageObscured;
    private boolean mIsPageVisible;
    private boolean mNavigatedAway;
    private boolean mPageIsReadable;
    private PageStatUpdatesToJS mPageStatUpdatesToJS;
    /**
     * Defaults to empty so that canReadEnd and pageLoadFinish send a string even when no title has
     * been set.
     */
    private String mTitle = "";
    private String mUrl;

    /**
     * Calling init again resets every flag and creates a new sender, but it keeps the previous
     * title.
     */
    public void init(QWebViewController wvc, String url,
            boolean pageVisible, boolean pageObscured) {
        mUrl = url;
        mPageIsReadable = false;
        mHasStartedLoading = false;
        mHasPagePainted = false;
        mNavigatedAway = false;
        mIsPageVisible = pageVisible;
        mIsPageObscured = pageObscured;
        mPageStatUpdatesToJS = new PageStatUpdatesToJS(wvc);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void pageLoadStarted() {
        mHasStartedLoading = true;
        updateJSforPageLoading(PageLoadFlag.START);
        updateJSforReading();
    }

    public void firstPaint() {
        mHasPagePainted = true;
        updateJSforReading();
    }

    public void pageLoadFinished() {
        updateJSforPageLoading(PageLoadFlag.STOP);
    }

    public void pageLoadError(String error) {
        updateJSforPageLoading(PageLoadFlag.ERROR, error);
    }

    public void setPageObscured(boolean obscured) {
        mIsPageObscured = obscured;
        updateJSforReading();
    }

    public void setPageVisible(boolean visible) {
        mIsPageVisible = visible;
        updateJSforReading();
    }

    public void setNavigatedAway(boolean navigatedAway) {
        mNavigatedAway = navigatedAway;
        updateJSforReading();
    }

    private void updateJSforReading() {
        // All five conditions must hold. For example, a page that has started loading, has
        // painted, is visible and is not obscured is still unreadable once navigatedAway is true.
        boolean isPageReadable = mHasStartedLoading && mIsPageVisible && mHasPagePainted &&  !mIsPageObscured && !mNavigatedAway;

        // Calling setPageVisible(true) twice sends canReadStart at most once.
        if (mPageIsReadable == isPageReadable) return; // no change, dont bother JS with more updates

        mPageIsReadable = isPageReadable;

        if (isPageReadable) {
            mPageStatUpdatesToJS.canReadStart(mUrl);
        } else {
            mPageStatUpdatesToJS.canReadEnd(mUrl, mTitle);
        }
    }

    /**
     * Only pageLoadError calls this overload, so it always reports an error with the given message
     * and ignores the flag.
     */
    private void updateJSforPageLoading(PageLoadFlag flag, String parameter) {
        mPageStatUpdatesToJS.pageLoadError(mUrl, parameter);
    }

    private void updateJSforPageLoading(PageLoadFlag flag) {
        switch (flag) {
            case START:
                mPageStatUpdatesToJS.pageLoadStart(mUrl);
                break;
            case STOP:
                mPageStatUpdatesToJS.pageLoadFinish(mUrl, mTitle);
                break;
            // ERROR is handled by the other overload, so nothing is sent here.
            default:
                break;
        }
    }

    enum PageLoadFlag {
        START,
        STOP,
        ERROR
    }
}
