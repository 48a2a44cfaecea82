package com.caldavia.android.links;

import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

public class WebViewUtils {

    private String mWebViewUrlActual;
    private WebView mWebView;
    // Note: this flag indicates that shouldOverrideUrlLoading and page loading routines may be called multiple times
    private boolean mWebViewUrlFirstLoadStarted = false;

    public WebViewUtils(WebView webView) {
        mWebView = webView;
    }

    /**
     * Acts only when exactly two entries exist up to the current one (index 1) and both have the
     * same original URL.
     */
    public static void handleDupStackItemBug(WebView mWebView) {
        // Clears the history when the first page ended up in the WebView history twice
        WebBackForwardList wbfl = mWebView.copyBackForwardList();
        // the following is needed only when first page has just been added to history
        if (wbfl.getCurrentIndex() == 1) {
            if (wbfl.getItemAtIndex(0).getOriginalUrl().equals(wbfl.getItemAtIndex(1).getOriginalUrl())) {
                mWebView.clearHistory();
            }
        }
    }

    /**
     * The first call always returns true and sets the latch. After that, with no history item, the
     * caller's firstPage is returned and url is remembered. With history, only the remembered
     * first URL counts as the first page.
     */
    public boolean isFirstPage(String url, boolean firstPage) {
        // Note: shouldOverrideUrlLoading and page loading routines may be called multiple times, see mWebViewUrlFirstLoadStarted
        WebHistoryItem wh_ci = mWebView.copyBackForwardList().getCurrentItem();
        if (wh_ci == null) {
            mWebViewUrlActual = url;
            if (mWebViewUrlFirstLoadStarted == false) {
                mWebViewUrlFirstLoadStarted = true;
                return true;
            }
            return firstPage;
        } else {
            if (mWebViewUrlFirstLoadStarted == false) {
                mWebViewUrlFirstLoadStarted = true;
                mWebViewUrlActual = wh_ci.getOriginalUrl();
                return true;
            }
            // shouldOverrideUrlLoading and page loading routines may be called multiple times while first page is loading
            return mWebViewUrlActual.equals(url);
        }
    }
}
