/*
 * Shows a linked web page in an upper web view, with an optional action-bar page in a lower web
 * view and a bottom toolbar with an exit button. onCreate reads the URLs, lower height and HTML
 * from the launching intent, creates the pages manager, then configures the lower pane, the upper
 * pane, the toolbar and the page stats in that order; the stats step needs both views already set
 * up. The upper and lower web view clients and the chrome client feed load start, finish, error,
 * progress and title events into one shared PageStats, and toggle the progress bar and the lower
 * pane. A global layout listener, added in onResume and removed in onPause, hides the toolbar
 * while the soft keyboard is up.
 */
package com.caldavia.android.components.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.caldavia.android.R;
import com.caldavia.android.controls.QTab;
import com.caldavia.android.fragments.qwvf.QWebView;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.fragments.qwvf.QWebViewFragment;
import com.caldavia.android.links.PageStats;
import com.caldavia.android.links.WebViewUtils;
import com.caldavia.android.model.ContainerUIState;
import com.caldavia.android.pages.api.ContainerType;
import com.caldavia.android.pages.impl.PagesManager;
import com.caldavia.android.pages.impl.containers.RootContainer;
import com.caldavia.android.util.MetricsUtil;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QUtil;

import java.util.Locale;

public class LinkViewActivity extends QBaseActivity {
    protected static final String TAG = LinkViewActivity.class.getName();

    private QWebView mUpperWebView;
    private QWebView mLowerWebView;

    private ProgressBar mUpperWebViewProgressBar;

    /**
     * False from the moment the lower page starts loading until it finishes; showLowerWebView
     * requires it, so the lower pane is not revealed part-way through a load.
     */
    private boolean mLowerWebViewLoaded = false;

    private ViewGroup mBottomToolbar;
    private View mDivider;

    /**
     * Together with mLastKeyboardHeight, tracks the soft keyboard; the initial height of 0 means
     * hidden, so a first layout that reports 0 changes nothing.
     */
    private boolean mIsKeyboardShowing = false;
    private int mLastKeyboardHeight = 0;
    private View mRootView;

    /**
     * Intent extra keys; only the upper URL is required, and the action-bar height is given in dp.
     */
    public static final String LINK_UPPER_WEBVIEW_URL = "linkMainUrl";
    public static final String LINK_ACTION_BAR_URL = "linkActionbarUrl";
    public static final String LINK_ACTION_BAR_HEIGHT_DP = "linkActionbarHeight";
    public static final String LINK_ACTION_BAR_HTML = "linkActionbarHtml";

    public QWebViewController mLowerWebViewController;

    /**
     * Shared by every web view callback below, which report load, paint, title, visibility and
     * navigation events into it.
     */
    private PageStats mPageStats = new PageStats();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkview);

        Intent intent = getIntent();
        String mainUrl = intent.getStringExtra(LINK_UPPER_WEBVIEW_URL);
        String actionBarUrl = intent.getStringExtra(LINK_ACTION_BAR_URL);

        // The default is the resource dimension converted from pixels to dp, so the extra and the
        // fallback are in the same unit before the value is rounded in configureWebViewLower.
        float actionBarHeight = intent.getFloatExtra(LINK_ACTION_BAR_HEIGHT_DP,
                MetricsUtil.pxToDp(getResources().getDimensionPixelOffset(R.dimen.linkview_lower_webview_height)));
        String actionBarHtml = intent.getStringExtra(LINK_ACTION_BAR_HTML);

        // The pages manager must exist before configureWebViewLower, which reads its active
        // container. The lower page is its root page, as in ContentActivity.
        setPagesManager(new PagesManager(this, null,
                (QWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.lower_webview_fragment)));

        // A missing upper URL is logged as an exception and the activity closes; by this point the
        // pages manager has already been set.
        if (mainUrl == null) {
            QLog.cl(TAG, new Exception("Unexpected null url passed in to LinkViewActivity."));
            finish();
            return;
        }

        configureWebViewLower(actionBarUrl, actionBarHtml, actionBarHeight);
        configureWebViewUpper(mainUrl);
        configureToolbarBottom();
        configurePageReadStats(mainUrl);
    }

    private void configureWebViewUpper(String url) {
        mUpperWebView = findViewById(R.id.upper_webview);
        mUpperWebView.getSettings().setJavaScriptEnabled(true);
        mUpperWebView.setWebViewClient(new MainWebViewClient());
        mUpperWebView.setWebChromeClient(new MainWebViewChromeClient());
        mUpperWebView.getSettings().setDomStorageEnabled(true);

        // Appends " LinksView" to the web view's default user agent, so pages loaded here can tell
        // their requests come from this view.
        String override = mUpperWebView.getSettings().getUserAgentString();
        mUpperWebView
                .getSettings()
                .setUserAgentString(override + " LinksView");

        mUpperWebViewProgressBar = findViewById(R.id.links_progressbar);

        // Reports the upper view's first paint to the page stats.
        mUpperWebView.setOnPaintCallback(new QWebView.OnPaintCallback() {
            @Override
            public void onPaint() {
                mPageStats.firstPaint();
            }
        });

        mUpperWebView.loadUrl(url);

        // Kept for adding and removing the keyboard listener in onResume and onPause, so it must
        // be set during onCreate.
        mRootView = mUpperWebView.getRootView();
    }

    private void configureWebViewLower(String url, String html, float height) {
        QWebViewFragment webViewFragment = (QWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.lower_webview_fragment);
        mLowerWebViewController = webViewFragment.getWebViewController();

        mLowerWebViewController.disablePullToRefresh();

        // The cast requires the pages manager's active container to be a RootContainer; any other
        // type throws here.
        RootContainer rootContainer = (RootContainer) getPagesManager().getInternal().getActiveContainer();
        mLowerWebViewController.setContainerInfo(QTab.FEED, ContainerType.CT_ROOT, rootContainer);

        mLowerWebView = mLowerWebViewController.getWebview();

        mLowerWebView.setWebViewClient(new LowerWebViewClient());
        // The dp height is rounded to whole units, for example 48.6 becomes 49.
        mLowerWebViewController.setWebViewSize(Math.round(height), true);
        // The lower pane takes the height just given to its web view, and the linked page takes the rest.
        webViewFragment.requireView().getLayoutParams().height = mLowerWebView.getLayoutParams().height;
        mDivider = findViewById(R.id.webview_divider);

        // When HTML was passed it is handed over with the URL; otherwise only the URL is set.
        if (html != null) {
            mLowerWebViewController.setUrl(url, html);
        } else {
            mLowerWebViewController.setUrl(url);
        }

        // Loading starts only after the URL and content are set above.
        mLowerWebViewController.startLoading();
    }

    private void configureToolbarBottom() {
        mBottomToolbar = findViewById(R.id.links_bottom_toolbar);

        ImageView buttonExit = mBottomToolbar.findViewById(R.id.links_button_exit);
        buttonExit.setColorFilter(QUtil.getColor(getResources(), R.color.modal_footer_text));
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the upper page's load before closing the activity.
                mUpperWebView.stopLoading();
                LinkViewActivity.this.finish();
            }
        });
    }

    private void configurePageReadStats(String url) {
        // The visibility flag is read once here; later changes come through the listener below.
        mPageStats.init(mLowerWebViewController, url, mUpperWebView.getVisibility() == View.VISIBLE, true);
        // Each visibility change of the lower view re-reports whether the upper view is currently
        // shown on screen.
        mLowerWebView.setOnVisibilityChanged(new QWebView.OnVisibilityChanged() {
            @Override
            public void visibilityChanged(View view, int visibility) {
                if (mPageStats != null) {
                    mPageStats.setPageVisible(mUpperWebView.isShown());
                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        mPageStats.setPageObscured(true);
        // Paired with the registration in onResume, so keyboard layout callbacks run only while
        // the activity is in the foreground.
        unregisterKeyboardLayoutListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPageStats.setPageObscured(false);
        registerKeyboardLayoutListener();
    }

    @Override
    public void onBackPressed() {
        // Runs before the history check so canGoBack sees the web view's state after this call.
        WebViewUtils.handleDupStackItemBug(mUpperWebView);

        // Back steps through the upper view's history first; the activity closes only once there
        // is nothing left to go back to.
        if (mUpperWebView.canGoBack()) {
            mUpperWebView.goBack();
        } else {
            mUpperWebView.stopLoading();
            super.onBackPressed();
        }
    }

    /**
     * Hides the lower pane and its divider while its page loads and offers to show them again when
     * loading finishes.
     */
    private class LowerWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mLowerWebViewLoaded = false;
            hideLowerWebView();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mLowerWebViewLoaded = true;
            showLowerWebView();
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            try {
                view.stopLoading();
            }
            catch (Exception e) {
                ;
            }

            if (view.canGoBack()) {
                view.goBack();
            }
            view.loadUrl("about:blank");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * The divider is hidden with the lower view, so no stray line remains where the pane was.
     */
    void hideLowerWebView() {
        mLowerWebView.setVisibility(View.GONE);
        mDivider.setVisibility(View.GONE);
    }

    private void showLowerWebView() {
        // Checked only when the lower page finishes: the pane appears only if that load completed
        // and the upper view has no back history.
        if (mLowerWebViewLoaded && !mUpperWebView.canGoBack()) {
            mLowerWebView.setVisibility(View.VISIBLE);
            mDivider.setVisibility(View.VISIBLE);
        }
    }

    private void hideBottomToolbar() {
        mBottomToolbar.setVisibility(View.GONE);
    }

    private void showBottomToolbar() {
        // While the keyboard is up the toolbar stays hidden; the layout listener calls this again
        // once the keyboard height returns to 0.
        if (mIsKeyboardShowing) {
            return;
        }
        mBottomToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Drives the progress bar and reports load start, finish, navigation and errors of the upper
     * view to the page stats.
     */
    private class MainWebViewClient extends WebViewClient {
        private WebViewUtils mWebViewUtils;

        MainWebViewClient() {
            // Built around mUpperWebView, so this client must be created only after that field is
            // assigned, as configureWebViewUpper does.
            mWebViewUtils = new WebViewUtils(mUpperWebView);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mUpperWebViewProgressBar.setVisibility(View.VISIBLE);
            mUpperWebViewProgressBar.setProgress(0);

            // Load start is reported only when the URL passes the first-page check with false,
            // while the navigated-away flag is refreshed on every start using the check with true.
            if (mWebViewUtils.isFirstPage(url, false)) {
                mPageStats.pageLoadStarted();
            }

            mPageStats.setNavigatedAway(!mWebViewUtils.isFirstPage(url, true));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mUpperWebViewProgressBar.setVisibility(View.GONE);

            if (mWebViewUtils.isFirstPage(url, true)) {
                mPageStats.pageLoadFinished();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mPageStats.setNavigatedAway(!mWebViewUtils.isFirstPage(url, true));
            // Returns true for any non-null URL not starting with "http", so the web view does not
            // load it itself; for example a "tel:" link gives true while both "http:" and "https:"
            // URLs give false, and null gives false.
            return (url != null && !url.startsWith("http"));
        }


        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            QLog.d(TAG, String.format("Page load error (%s) for main webview: %s", description, failingUrl));

            // Only an error on the first page counts as a page-load error in the stats.
            if (mWebViewUtils.isFirstPage(failingUrl, false)) {
                mPageStats.pageLoadError(description);
            }

            try {
                view.stopLoading();
            }
            catch (Exception e) {
                ;
            }

            if (view.canGoBack()) {
                view.goBack();
            }

            // Unsupported-scheme errors stop after stepping back: no blank page and no dialog.
            boolean isUnsupportedScheme = (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME);
            if (isUnsupportedScheme) {
                return;
            }

            view.loadUrl("about:blank");
            final AlertDialog alertDialog = new AlertDialog.Builder(LinkViewActivity.this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage(getErrorString(errorCode));
            // Continue closes this activity and starts it again with the same intent, which
            // reloads the original URL.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Continue",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            LinkViewActivity.this.finish();
                            LinkViewActivity.this.startActivity(getIntent());
                        }
                    });
            // The dialog is skipped when the activity is already finishing, so no dialog is shown
            // over an activity that is closing.
            if (!LinkViewActivity.this.isFinishing()) {
                alertDialog.show();
            }
            // The superclass receives the mapped message rather than the description the web view
            // supplied.
            super.onReceivedError(view, errorCode, getErrorString(errorCode), failingUrl);
        }

        /**
         * Maps a WebViewClient error code to a message; any other code falls to the default, for
         * example -99 gives "Unknown error code: -99", formatted with Locale.US so the digits do
         * not depend on the device locale.
         */
        private String getErrorString(int errorCode) {
            String errorDesc;
            switch(errorCode) {
                case WebViewClient.ERROR_AUTHENTICATION:
                    errorDesc = "User authentication failed on server";
                    break;
                case WebViewClient.ERROR_BAD_URL:
                    errorDesc = "Malformed URL";
                    break;
                case WebViewClient.ERROR_CONNECT:
                    errorDesc = "Failed to connect to the server";
                    break;
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                    errorDesc = "Failed to perform SSL handshake";
                    break;
                case WebViewClient.ERROR_FILE:
                    errorDesc = "Generic file error";
                    break;
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                    errorDesc = "File not found";
                    break;
                case WebViewClient.ERROR_HOST_LOOKUP:
                    errorDesc = "Server or proxy hostname lookup failed";
                    break;
                case WebViewClient.ERROR_IO:
                    errorDesc = "Failed to read or write to the server";
                    break;
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    errorDesc = "User authentication failed on proxy";
                    break;
                case WebViewClient.ERROR_REDIRECT_LOOP:
                    errorDesc = "Too many redirects";
                    break;
                case WebViewClient.ERROR_TIMEOUT:
                    errorDesc = "Connection timed out";
                    break;
                case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                    errorDesc = "Too many requests during this load";
                    break;
                case WebViewClient.ERROR_UNKNOWN:
                    errorDesc = "Generic error";
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                    errorDesc = "Unsupported authentication scheme (not basic or digest)";
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                    errorDesc = "Unsupported URI scheme\n(cannot open apps from linked page)";
                    break;
                case WebViewClient.ERROR_UNSAFE_RESOURCE:
                    errorDesc = "Resource load was canceled by Safe Browsing";
                    break;
                case WebViewClient.SAFE_BROWSING_THREAT_UNKNOWN:
                    errorDesc = "The resource was blocked for an unknown reason";
                    break;
                case WebViewClient.SAFE_BROWSING_THREAT_PHISHING:
                    errorDesc = "The resource was blocked because it contains deceptive content";
                    break;
                case WebViewClient.SAFE_BROWSING_THREAT_MALWARE:
                    errorDesc = "The resource was blocked because it contains malware";
                    break;
                case WebViewClient.SAFE_BROWSING_THREAT_UNWANTED_SOFTWARE:
                    errorDesc = "The resource was blocked because it contains unwanted software";
                    break;
                default:
                    errorDesc = String.format(Locale.US, "Unknown error code: %d", errorCode);
            }

            return errorDesc;

        }
    }

    private class MainWebViewChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Each progress update from the web view is passed straight to the bar, which
            // onPageStarted reset to 0.
            mUpperWebViewProgressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Page titles of the upper view go to the page stats.
            mPageStats.setTitle(title);
        }
    }

    /**
     * Acts only when the measured keyboard height changes; for example 0 then 800 hides the
     * toolbar, 800 again does nothing, and a later 0 shows it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int keyboardHeight = QUtil.getKeyboardHeight(LinkViewActivity.this);

            if (keyboardHeight == mLastKeyboardHeight) {
                return;
            }

            mLastKeyboardHeight = keyboardHeight;

            // height of zero signals keyboard is hidden
            if (keyboardHeight == 0) {
                mIsKeyboardShowing = false;
                showBottomToolbar();
            } else {
                mIsKeyboardShowing = true;
                hideBottomToolbar();
            }
        }
    };

    private void registerKeyboardLayoutListener() {
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    private void unregisterKeyboardLayoutListener() {
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
    }

    @Override
    public int getToastContainerStubId() {
        return R.id.actionview_toast_stub;
    }

    @Override
    public int getToastContainerViewId() {
        return R.id.actionview_toast_container;
    }

    @Override
    public void setContainerUIState(ContainerUIState info, QWebViewController controller) {

    }
}
