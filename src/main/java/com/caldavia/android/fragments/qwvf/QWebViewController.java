/*
 * Drives one web page from view creation to teardown: it builds a QWebView into the qwvf_layout
 * views and moves the page through LoadingState, with setLoadingState running each state's side
 * effects (LOADING, then LOADED and JS_WAIT until READY, or WARMING to WARMED, or LOAD_ERROR and
 * JS_TIMEOUT). Messages from the page can arrive on any thread through receiveMessage. They are
 * posted to the main looper and tried first in handlePageMessage, then in the EditorManager, then
 * in QMessageBroadcaster. Messages to the page are held while it is not READY and run in order by
 * onReady, whereas callbacks sent before READY are dropped. The view and webview outlive the
 * fragment's view, and onControllerDestroy releases the webviews once.
 */
package com.caldavia.android.fragments.qwvf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.caldavia.android.Quora;
import com.caldavia.android.R;
import com.caldavia.android.components.activities.LookupActivity;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.components.activities.QuoraActivity;
import com.caldavia.android.controls.QNavBar;
import com.caldavia.android.controls.QTab;
import com.caldavia.android.databinding.ErrorViewBinding;
import com.caldavia.android.databinding.QwvfLayoutBinding;
import com.caldavia.android.fragments.QBaseFragment;
import com.caldavia.android.logging.QClientPerformanceLogger;
import com.caldavia.android.logging.QColdStartLogging;
import com.caldavia.android.logging.QDropOffLogger;
import com.caldavia.android.logging.QErrorPageLogger;
import com.caldavia.android.logging.QPageLoadPerformanceLogger;
import com.caldavia.android.logging.QSpeedLogger;
import com.caldavia.android.logging.QSpeedMetric;
import com.caldavia.android.logging.QWebViewPerfLogger;
import com.caldavia.android.logging.product_monitor.QProductMonitor;
import com.caldavia.android.logging.ReadingTimeTracker;
import com.caldavia.android.managers.EditorManager;
import com.caldavia.android.messages.MessageDict;
import com.caldavia.android.messages.MessageUtils;
import com.caldavia.android.messages.QMessageBroadcaster;
import com.caldavia.android.model.ContainerUIState;
import com.caldavia.android.model.QCookies;
import com.caldavia.android.model.QHost;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.networking.QPageLoadMonitor;
import com.caldavia.android.networking.QRequest;
import com.caldavia.android.pages.api.ContainerType;
import com.caldavia.android.pages.impl.PagesManager;
import com.caldavia.android.pages.impl.containers.BaseContainer;
import com.caldavia.android.pages.impl.containers.actionview.ActionviewContainer;
import com.caldavia.android.pages.impl.pagelets.BasePagelet;
import com.caldavia.android.pages.impl.warming.WebViewControllerFactory;
import com.caldavia.android.toolbar.QPhotoSelectorController;
import com.caldavia.android.util.KeyboardUtil;
import com.caldavia.android.util.LazyStringBuilder;
import com.caldavia.android.util.MetricsUtil;
import com.caldavia.android.util.QHandler;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.QRunnable;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.view.QSwipeRefreshLayout;
import com.caldavia.android.view.loading.LoadingDotsView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;

import kotlin.Unit;

/**
 * Controller behind every page: it owns the page's QWebView and the views of qwvf_layout around
 * it, keeps the page's LoadingState, loads its url or html, takes the messages the page sends
 * through JSBridge and sends messages and callbacks back to the page's scripts. The fragment
 * that shows the page (QWebViewFragment, or a switcher tab) only forwards its lifecycle here.
 */
@SuppressLint("SetJavaScriptEnabled")
public class QWebViewController {
    public static final String TAG = QUtil.INSTANCE.makeTagName(QWebViewController.class);

    /**
     * Shared placeholder poster for html5 videos; made by QWebViewChromeClient on first use.
     */
    public static Bitmap posterBitmap = null;

    private static final String CLEAR_URL = "about:blank";
    /**
     * Key in QKeyValueStore for the seconds QPageLoadMonitor waits on a stalled load. It is read
     * once, in the constructor.
     */
    private static final String STALLING_RETRY_SECONDS_KEY = "stalling_retry_seconds";
    private static final String PAGE_SHOW_MESSAGE = "pageShow";
    private static final String PAGE_HIDE_MESSAGE = "pageHide";
    private static final String PAGE_READY_COMPLETE_MESSAGE = "pageReadyComplete";
    /**
     * Sent instead of closing when the page has asked to handle back itself; INFORM_CLOSE_MESSAGE
     * below is the one alertJSClose sends.
     */
    private static final String DECIDE_CLOSE_MESSAGE = "navigationButtonPressed";
    private static final String INFORM_CLOSE_MESSAGE = "closeNavigationButtonPressed";
    /**
     * The three editor results reach the page with the editor's serverResponse JSON, or with {}
     * when there was none or it failed to parse.
     */
    private static final String SUCCESS_MSG = "richTextEditorSubmitSucceeded";
    private static final String CANCEL_MSG = "richTextEditorSubmitCancelled";
    private static final String FAILURE_MSG = "richTextEditorSubmitFailed";
    /**
     * Results with any other request code are ignored in onControllerActivityResult. The three
     * result codes below are matched exactly, and any other result code is only logged.
     */
    private static final int EDITOR_REQUEST_CODE = 1;
    private static final int EDITOR_RESULT_SUCCESS = 430293;
    private static final int EDITOR_RESULT_CANCEL = 983223;
    private static final int EDITOR_RESULT_FAILURE = 390823;
    /**
     * Delay between READY and hiding the loading view; the hide goes ahead only if the page is
     * still READY when the delay ends.
     */
    private static final long HIDE_LOADING_DELAY_MS = 500;

    /**
     * Every controller whose view exists, for messages that the page broadcasts to all pages.
     */
    private static final Set<QWebViewController> liveControllers =
            Collections.newSetFromMap(new WeakHashMap<QWebViewController, Boolean>());

    /**
     * Runs once, when the page next reaches READY, or at once if the page is READY when the
     * listener is added.
     */
    public interface OnReadyListener {
        void onReady();
    }

    /**
     * A single listener that is taken and cleared before it runs on WARMED, so each one set fires
     * at most once.
     */
    public interface OnWarmedListener {
        void onWarmed();
    }

    /**
     * The fragment given at construction; getQBaseFragment prefers mQwvf whenever that one is set.
     */
    private final QBaseFragment mFragment;
    private QWebViewFragment mQwvf;
    /**
     * Filled from the inflater's context in onControllerCreateView when nothing set it before.
     * When present, it is the context for new webviews.
     */
    private QBaseActivity mQba;

    /**
     * Read by parseArgs when the view is made (url, cached html), and again for warming, pull to
     * refresh and the nav bar.
     */
    private ControllerInitArgs initArgs;
    private Bundle args;
    private final QWebViewControllerProperties properties = new QWebViewControllerProperties();

    private LoadingState loadingState = LoadingState.UNINITIALIZED;
    private boolean destroyed = false;

    /**
     * url is kept as it was set. sanitizedUrl caches QHost's sanitized form and is cleared by
     * every setUrl, so getUrl sanitizes once per url.
     */
    private String url = null;
    private String sanitizedUrl = null;
    /**
     * Html that stands in for a request. The load or warm that uses it sets it back to null, so it
     * serves one load only.
     */
    private String html = null;
    private String referer = null;
    private String reloadReferer = null;
    /**
     * reload and reloadReferer choose the referer of the next request; getHeaders clears both once
     * it has built the headers.
     */
    private boolean reload = false;
    /**
     * Both are updated from the page's PAGE_READY data. windowId goes into the perf data only when
     * it is not empty.
     */
    private String subdomain = "www";
    private String windowId = "";

    private QwvfLayoutBinding binding;
    private View view;
    private QWebView webview;
    /**
     * The old webview kept during a user reload. It is destroyed when the new one reaches READY,
     * or when the controller is destroyed.
     */
    private QWebView previousWebView;
    private boolean hidingPrevQWebView = false;
    private View loadingView;
    private TextView consoleOutput;
    private Button newStoriesButton;
    private boolean newStoriesButtonInAnimation = false;
    private LoadingDotsView pagingIndicator;
    /**
     * Whether the page said a next page is coming. updatePagingIndicator shows the indicator only
     * while this is true, and hidePageControls resets it at each load.
     */
    private boolean pagingIndicatorActive = false;
    private View errorView;
    /**
     * Stays null until showErrorView first inflates the error stub.
     */
    private ErrorViewBinding errorViewBinding;
    private QSwipeRefreshLayout swipeRefreshLayout;
    private QNavBar navBar;
    private View toastContainer;
    private View editorToolbarView;

    private JSBridge jsBridge;
    private EditorManager editorManager;
    private QPhotoSelectorController photoSelectorController;
    private DevTimer devTimer;
    private JsWaitTimer jsWaitTimer;
    private final QPageLoadMonitor pageLoadMonitor;
    private final QWebViewPerfLogger webViewPerfLogger = new QWebViewPerfLogger();
    private final QPageLoadPerformanceLogger perfLogger =
            new QPageLoadPerformanceLogger(this, webViewPerfLogger);
    private FullscreenSystemBars fullscreenSystemBars;

    /**
     * Kept so that every webview made later, such as the one a user reload makes, gets the same
     * listeners.
     */
    private final List<QWebView.OnScrollChangedListener> scrollChangeListeners = new ArrayList<>();
    /**
     * Scripts of messages sent before READY, run in order by flushJavaScriptMessageBuffer. The
     * queue is emptied on destroy and by resetNativeStateForWebview.
     */
    private final Queue<LazyStringBuilder> javaScriptMessageBuffer = new LinkedList<>();
    private final List<OnReadyListener> onReadyListeners = new ArrayList<>();
    private OnWarmedListener onWarmedListener;

    private QTab csmType;
    private ContainerType containerType = ContainerType.CT_UNINIT;
    private BaseContainer container;
    /**
     * Title and buttons the page set. They are handed to the activity on each page show and by
     * setPageActionOptions.
     */
    private ContainerUIState containerUIState = ContainerUIState.Companion.getDefaultNativeState();
    private JSONObject askToolbarData;

    private boolean isShowing = false;
    /**
     * Together with isShowing, decides whether making the view starts the load and whether the
     * request carries qprefetch.
     */
    private boolean willShowSoon = false;
    /**
     * While false, the loading view stays hidden: both showLoadingView's posted step and
     * onLoadingStarted check it.
     */
    private boolean loadingViewVisible = true;
    /**
     * Set on the first READY. No method here clears it, resetFlags included, so later failed
     * reloads keep the page's content.
     */
    private boolean wasReady = false;
    private boolean ignoreDismiss = false;
    // A page shows the draft exit dialog unless it opens in a part-height action view
    // (ActionviewPagelet clears it; ActionviewContainer sets it again on reaching full screen).
    private boolean shouldShowDraftExitDialog = true;
    private boolean handleBackButtonInJavaScript = false;
    private boolean handledCloudflareChallenge = false;
    private boolean pullToRefreshEnabled = true;
    /**
     * -1 means no pull-to-refresh is pending. Any other value is the time of the pull, used for
     * the duration logged on READY or on failure.
     */
    private long pullToRefreshStartTime = -1L;
    private long lastPageOpenTime = 0L;
    /**
     * -1 until scroll tracking sets it; UPDATE_NEXT_PAGE_INDICATOR places the indicator from this
     * last value.
     */
    private int lastTopPx = -1;
    private int viewPagerPosition = -1;
    private boolean isSwitcherTabPage;
    private int caretPos = 0;
    /**
     * Set from outside through setLastErrorCode. null or ERROR_HOST_LOOKUP gives the no-reception
     * title, and any other code gives the code and its description.
     */
    private Integer lastErrorCode = null;
    private String lastErrorDescription = "";

    public QWebViewController(QBaseFragment fragment) {
        mFragment = fragment;
        pageLoadMonitor = new QPageLoadMonitor(this);
        // A stalled load is reloaded after the set wait; with none the monitor only logs.
        Integer stallingRetrySeconds = QKeyValueStore.INSTANCE.getInteger(STALLING_RETRY_SECONDS_KEY);
        // A stored 0 counts the same as no setting, so the monitor keeps its own wait.
        if (stallingRetrySeconds != null && stallingRetrySeconds != 0) {
            pageLoadMonitor.setWaitDurationSeconds(stallingRetrySeconds);
        }
    }

    /*
     * View
     */

    public View onControllerCreateView(LayoutInflater inflater, ViewGroup container) {
        return onControllerCreateView(inflater, container, null);
    }

    /**
     * The view is built once, and later calls return it as it is. parseArgs runs before inflating
     * because the loading view and any load started at the end read the url it sets.
     */
    public View onControllerCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A controller keeps its view for its whole life, so a fragment that shows it again gets the
        // same view.
        if (view != null) {
            return view;
        }
        // Only fills mQba when nothing set it, so an activity given through setQBaseActivity is
        // kept.
        if (mQba == null && inflater.getContext() instanceof QBaseActivity) {
            mQba = (QBaseActivity) inflater.getContext();
        }
        parseArgs();

        binding = QwvfLayoutBinding.inflate(inflater, container, false);
        view = binding.getRoot();

        // The layout's webview is only a placeholder: the page's own QWebView (maybe made early)
        // takes its place, with the same layout params.
        if (webview == null) {
            // A webview made earlier by createEarlyWebView is reused rather than made again.
            webview = createWebView();
        }
        QUtil.replaceView(binding.webview, webview);

        consoleOutput = binding.consoleOutput;
        newStoriesButton = binding.newStoriesButton;
        newStoriesButton.setOnClickListener(new NewStoriesButtonListener(this));
        pagingIndicator = binding.pagingIndicator;
        pagingIndicator.setIsSmall(true);
        loadingView = binding.loadingView.getRoot();
        binding.loadingView.loadingView.setUrl(getUrl());
        // The flag may have been cleared before the view existed; applying it here keeps the
        // loading view hidden from the start.
        if (!loadingViewVisible) {
            loadingView.setVisibility(View.GONE);
        }
        toastContainer = binding.toastContainer.getRoot();
        editorToolbarView = binding.toolbarContainer;
        binding.searchBar.addTextChangedListener(new WebViewSearchBarTextWatcher(this));

        swipeRefreshLayout = binding.swiperefresh;
        // A pull records its start time for logging and reloads as a user reload, so a page that
        // has been ready keeps its webview while the new one loads.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            pullToRefreshStartTime = System.currentTimeMillis();
            reload(true);
        });
        if (initArgs != null && initArgs.getDisablePullToRefresh()) {
            disablePullToRefresh();
        }
        // Applies calls to disablePullToRefresh or enablePullToRefresh that were made before the
        // view existed.
        swipeRefreshLayout.setEnabled(pullToRefreshEnabled);

        // Inflates the nav bar now when the init args ask for one; the returned value is not
        // needed here.
        getNavBar();

        // These helpers are made here because they need the view, or the jsBridge that
        // createWebView makes with the first webview.
        devTimer = new DevTimer(this, mQba, view);
        jsWaitTimer = new JsWaitTimer(this);
        editorManager = new EditorManager(this, jsBridge);
        // Joins the set that BROADCAST_ALL_WEB_VIEWS sends to. The weak map drops controllers that
        // are no longer referenced, and onControllerDestroy removes this one.
        liveControllers.add(this);
        QClientPerformanceLogger.Companion.getInstance().registerFragment(this);

        // A controller that made its webview early is already INITIALIZED, and a controller
        // already past that keeps its state.
        if (loadingState == LoadingState.UNINITIALIZED) {
            setLoadingState(LoadingState.INITIALIZED);
        }
        // Warming wins over loading. Otherwise the page loads now only if it is shown or about to
        // be and has a url or html; a hidden page starts later, from onPageShow.
        if (initArgs != null && initArgs.getRequestedWarming()) {
            startWarming();
        } else if ((isShowing || willShowSoon) && needsLoadingStart()) {
            startLoading();
        }
        return view;
    }

    /**
     * Makes the page's webview before its view exists, so that the load can start at once.
     */
    public void createEarlyWebView(String url) {
        // Only stores the url; nothing is loaded. A later startLoading can load into this webview
        // even before the view exists.
        setUrl(url);
        if (webview == null) {
            webview = createWebView();
        }
        if (loadingState == LoadingState.UNINITIALIZED) {
            setLoadingState(LoadingState.INITIALIZED);
        }
    }

    /**
     * Falls back to the application's context when no activity is known yet, as for an early
     * webview.
     */
    private Context getWebViewContext() {
        if (mQba != null) {
            return mQba;
        }
        return Quora.Companion.getContext();
    }

    /**
     * Each webview gets clients that call back into this controller, every registered scroll
     * listener and the registered background color. jsBridge is made once and given to each new
     * webview, so during a user reload the old and new webview both report to the same bridge.
     */
    private QWebView createWebView() {
        if (jsBridge == null) {
            jsBridge = new JSBridge(this, this);
        }
        QWebView wv = new QWebView(getWebViewContext());
        wv.setId(R.id.webview);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        wv.setUserAgent(QRequest.INSTANCE.userAgent());
        wv.setWebViewClient(new QWebViewClient(this));
        wv.setWebChromeClient(new QWebViewChromeClient(this));
        // setWebViewRenderProcessClient exists only from API 29 (Q) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wv.setWebViewRenderProcessClient(QWebViewRenderProcessClient.INSTANCE);
        }
        wv.registerOnScrollChangedListener(new ScrollListener(this));
        for (QWebView.OnScrollChangedListener l : scrollChangeListeners) {
            wv.registerOnScrollChangedListener(l);
        }
        // Applies a color that registerBackgroundColor set on an earlier webview, unless none was
        // ever set.
        if (QWebView.Companion.getRegisteredBackgroundColor() != QWebView.INVALID_COLOR) {
            wv.setBackgroundColor(QWebView.Companion.getRegisteredBackgroundColor());
        }
        wv.addJavascriptInterface(jsBridge, JSBridge.jsName);
        // QCookies is set up by whichever webview is made first.
        if (!QCookies.INSTANCE.initialized()) {
            QCookies.INSTANCE.init();
        }
        return wv;
    }

    /**
     * Without init args, url and html stay as setUrl or setArgs left them.
     */
    private void parseArgs() {
        if (initArgs == null) {
            return;
        }
        if (initArgs.getUrl() != null) {
            setUrl(initArgs.getUrl());
        }
        // The head becomes the html of the next load or warm; it is null when no activity is known
        // yet.
        if (initArgs.getHasCachedHtml()) {
            html = getWarmingHead();
        }
    }

    /**
     * The head a warming page loads: the one stored for its warming key, or else the one of its
     * namespace's warmer.
     */
    private String getWarmingHead() {
        // A warming key wins over a namespace. With neither, or with no activity, there is no
        // head.
        if (mQba == null || initArgs == null) {
            return null;
        }
        if (initArgs.getWarmingHeadKey() != null) {
            return mQba.getWebViewControllerFactory().getWarmedHead(initArgs.getWarmingHeadKey());
        }
        if (initArgs.getNamespace() != null) {
            // A namespace without a warmer gives null rather than a head.
            return mQba.getWebViewWarmer(initArgs.getNamespace()) != null
                    ? mQba.getWebViewWarmer(initArgs.getNamespace()).getHtmlHead() : null;
        }
        return null;
    }

    /**
     * The check comes first so that a refused move returns quietly instead of setLoadingState
     * logging a warning.
     */
    private void startWarming() {
        if (!LoadingState.WARMING.isLegalTransition(loadingState)) {
            return;
        }
        setLoadingState(LoadingState.WARMING);
    }

    /*
     * Lifecycle, forwarded by the fragment
     */

    public void onActivityCreated() {
        if (editorManager != null) {
            editorManager.onActivityCreatedEm();
        }
    }

    /**
     * The volume observer runs only while the page is showing; onPageShow starts it too.
     */
    public void onControllerResume() {
        if (webview != null) {
            webview.onResume();
        }
        if (editorManager != null) {
            editorManager.onResumeEm();
        }
        if (isShowing) {
            QWebViewControllerHelperKt.startSystemVolumeObserver(this);
        }
    }

    /**
     * The dev timer is not restarted on resume. The next LOADING state starts it again.
     */
    public void onControllerPause() {
        if (webview != null) {
            webview.onPause();
        }
        if (editorManager != null) {
            editorManager.onPauseEm();
        }
        if (devTimer != null) {
            devTimer.stopTimer();
        }
        QWebViewControllerHelperKt.stopSystemVolumeObserver(this);
    }

    /**
     * The webview inside keeps its loaded page, so a fragment that shows the page again gets it as
     * it was left.
     */
    public void onControllerDestroyView() {
        // The view outlives the fragment's view; it is detached so that it can be shown again.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Called when the controller leaves its page, before it is recycled or destroyed.
     */
    public void onControllerDetached() {
        // pageHide goes out before the timers stop, and is held like any other message if the page
        // is not READY.
        if (isShowing) {
            onPageHide();
        }
        QWebViewControllerHelperKt.stopSystemVolumeObserver(this);
        stopTimers();
    }

    /**
     * Runs once: the destroyed flag makes later calls do nothing and makes isWebViewValid false.
     * Waiting listeners and held messages are dropped, so nothing waits on a READY that will not
     * come.
     */
    public void onControllerDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        stopTimers();
        QWebViewControllerHelperKt.stopSystemVolumeObserver(this);
        liveControllers.remove(this);
        if (photoSelectorController != null) {
            photoSelectorController.remove();
        }
        // The webview left from an unfinished user reload is released as well as the current one.
        destroyWebView(previousWebView);
        previousWebView = null;
        destroyWebView(webview);
        webview = null;
        onReadyListeners.clear();
        onWarmedListener = null;
        javaScriptMessageBuffer.clear();
    }

    private void stopTimers() {
        pageLoadMonitor.stopMonitoring();
        if (devTimer != null) {
            devTimer.stopTimer();
        }
        if (jsWaitTimer != null) {
            jsWaitTimer.stopTimer();
        }
    }

    /**
     * Detaches the webview from its parent before destroying it, and clears the chrome client
     * first. An IllegalArgumentException thrown by the webview is logged and not rethrown.
     */
    private void destroyWebView(QWebView wv) {
        if (wv == null) {
            return;
        }
        if (wv.getParent() instanceof ViewGroup) {
            ((ViewGroup) wv.getParent()).removeView(wv);
        }
        try {
            wv.setWebChromeClient(null);
            wv.destroy();
        } catch (IllegalArgumentException e) {
            QLog.INSTANCE.e(TAG, "Error destroying webview", e);
        }
    }

    /**
     * The serverResponse extra is parsed as JSON and sent with the message that the result code
     * picks; a missing or unparsable response sends {}.
     */
    public void onControllerActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != EDITOR_REQUEST_CODE) {
            return;
        }
        JSONObject response = null;
        if (intent != null) {
            String stringResponse = intent.getStringExtra("serverResponse");
            if (stringResponse != null) {
                try {
                    response = new JSONObject(stringResponse);
                } catch (JSONException e) {
                    QLog.INSTANCE.e(TAG, "Bad editor response " + stringResponse, e);
                }
            }
        }
        if (resultCode == EDITOR_RESULT_SUCCESS) {
            sendMessageToJavaScript(SUCCESS_MSG, response);
            // With legacyDefaultRefresh set, the page also reloads 300 ms after the success
            // message, on the main looper.
            if (intent != null && intent.getBooleanExtra("legacyDefaultRefresh", false)) {
                new QHandler(TAG, Looper.getMainLooper()).postDelayed(new QRunnable(TAG) {
                    @Override
                    public void tryRun() {
                        reload();
                    }
                }, 300);
            }
        } else if (resultCode == EDITOR_RESULT_CANCEL) {
            sendMessageToJavaScript(CANCEL_MSG, response);
        } else if (resultCode == EDITOR_RESULT_FAILURE) {
            sendMessageToJavaScript(FAILURE_MSG, response);
        } else {
            QLog.INSTANCE.e(TAG, "Unrecognized editor result code");
        }
    }

    /**
     * A load that waited for the page to be shown starts here. A page already READY hears pageShow
     * now; otherwise onReady sends it later, because isShowing is already set. The activity gets
     * this page's title and buttons on every show.
     */
    public void onPageShow() {
        QLog.INSTANCE.i(TAG, "onPageShow called for " + getUrl());
        isShowing = true;
        QErrorPageLogger.INSTANCE.onPageShow();
        QSpeedLogger.INSTANCE.onPageShow();
        if (view != null && needsLoadingStart()) {
            startLoading();
        }
        if (loadingState == LoadingState.READY) {
            sendMessageToJavaScript(PAGE_SHOW_MESSAGE);
        }
        if (mQba != null) {
            mQba.setContainerUIState(containerUIState, this);
        }
        QWebViewControllerHelperKt.startSystemVolumeObserver(this);
    }

    /**
     * pageHide is held like any other message when the page is not READY.
     */
    public void onPageHide() {
        QLog.INSTANCE.i(TAG, "onPageHide called for " + getUrl());
        isShowing = false;
        sendMessageToJavaScript(PAGE_HIDE_MESSAGE);
        QWebViewControllerHelperKt.stopSystemVolumeObserver(this);
    }

    /*
     * Loading
     */

    public LoadingState getLoadingState() {
        return loadingState;
    }

    /**
     * Moves the page to newState if LoadingState allows it from the current one, and does what
     * the new state asks of the views, the timers and the waiting listeners.
     */
    public void setLoadingState(LoadingState newState) {
        LoadingState oldState = loadingState;
        // LoadingState decides which moves are allowed. A refused move is only logged, so callers
        // that must avoid the warning check isLegalTransition first.
        if (!newState.isLegalTransition(oldState)) {
            QLog.INSTANCE.w(TAG, "Illegal loading state change from " + oldState + " to " + newState
                    + " for " + getUrl());
            return;
        }
        QLog.INSTANCE.d(TAG, "changed state from " + oldState + " to " + newState + " for " + getUrl());
        loadingState = newState;
        // The dev timer stops on every change, and only LOADING starts it again.
        if (devTimer != null) {
            devTimer.stopTimer();
        }

        switch (newState) {
            case LOADING:
                onLoadingStarted();
                break;
            case LOADED:
                // The network part is done; now wait for the page's scripts to say PageReady.
                setLoadingState(LoadingState.JS_WAIT);
                break;
            case JS_WAIT:
                if (jsWaitTimer != null) {
                    jsWaitTimer.startTimer();
                }
                break;
            case READY:
                onReady(oldState);
                break;
            case WARMING:
                onWarmingStarted();
                break;
            case WARMED:
                // The listener is cleared before it runs, so a listener it sets during the call is
                // kept for the next WARMED.
                if (onWarmedListener != null) {
                    OnWarmedListener listener = onWarmedListener;
                    onWarmedListener = null;
                    listener.onWarmed();
                }
                break;
            // Both failures go through onLoadFailed, which reads loadingState to tell a timeout
            // from an error.
            case LOAD_ERROR:
            case JS_TIMEOUT:
                onLoadFailed();
                break;
            default:
                break;
        }
    }

    /**
     * True only in a state that LoadingState counts as ready to load, and only with a url or html;
     * a page with neither never starts.
     */
    public boolean needsLoadingStart() {
        return loadingState.isReadyToLoad() && (getUrl() != null || html != null);
    }

    /**
     * Does nothing without a webview. A fresh controller first moves to INITIALIZED, as
     * onControllerCreateView does, before asking for LOADING.
     */
    public void startLoading() {
        if (webview == null) {
            QLog.INSTANCE.w(TAG, "startLoading before the webview exists for " + getUrl());
            return;
        }
        if (loadingState == LoadingState.UNINITIALIZED) {
            setLoadingState(LoadingState.INITIALIZED);
        }
        setLoadingState(LoadingState.LOADING);
    }

    public void reload() {
        reload(false);
    }

    /**
     * Loads the page again. A reload the user asked for on a page that has shown content keeps
     * the current webview until the new one is ready, so that a failed reload can fall back to it.
     */
    public void reload(boolean userReloaded) {
        // There is nothing to reload into without a webview.
        if (webview == null) {
            return;
        }
        QErrorPageLogger.INSTANCE.logReloadAttempted();
        // A new webview is swapped in only for a user reload of a page that has been ready, with
        // no swap already under way and with a view to hold it, and then the loading view is not
        // shown. For example, pull-to-refresh on a READY feed loads into a new webview while the
        // old one waits in previousWebView until READY destroys it.
        if (userReloaded && shouldHideErrorViewOnReloadFail() && previousWebView == null
                && view != null) {
            previousWebView = webview;
            hidingPrevQWebView = true;
            setWebview(createWebView());
        } else if (loadingViewVisible) {
            showLoadingView();
        }
        if (loadingState == LoadingState.UNINITIALIZED) {
            setLoadingState(LoadingState.INITIALIZED);
        }
        setLoadingState(LoadingState.LOADING);
    }

    /**
     * A page scrolled down goes back to its top; only a page already at the top reloads, as a user
     * reload.
     */
    public void reloadOrScrollToTop() {
        if (canScrollUp()) {
            smoothScrollToTop();
        } else {
            reload(true);
        }
    }

    /**
     * Like setUrl with html, but loads it at once when the page is in a state to load, and as a
     * warming load if asked.
     */
    public void loadWhenReady(String newUrl, String initialHtml, boolean isWarmingLoad) {
        // A warming load always tries WARMING. Otherwise the page moves to LOADING if allowed,
        // else to WARMING if allowed; failing both, the url and html are only stored for a later
        // load.
        setUrl(newUrl, initialHtml);
        if (isWarmingLoad) {
            startWarming();
        } else if (LoadingState.LOADING.isLegalTransition(loadingState)) {
            setLoadingState(LoadingState.LOADING);
        } else if (LoadingState.WARMING.isLegalTransition(loadingState)) {
            startWarming();
        }
    }

    /**
     * wasReadyBeforeLoad is taken before anything else, so onLoadFailed can tell a failed reload
     * of shown content from a failed first load.
     */
    private void onLoadingStarted() {
        wasReadyBeforeLoad = wasReady;
        clearConsoleOutput();
        hideErrorView();
        if (editorManager != null) {
            editorManager.removeEditor();
        }
        // While a previous webview from a user reload exists, the loading view stays hidden.
        if (loadingViewVisible && previousWebView == null) {
            showLoadingView();
        }
        hidePageControls();
        if (devTimer != null) {
            devTimer.startTimer();
        }
        QColdStartLogging.Companion.recordFirstWebviewRequestMade(this);
        if (QColdStartLogging.Companion.isFirstPageToLoad(this)) {
            QDropOffLogger.Companion.recordDirectHomeEvent(QDropOffLogger.FIRST_REQUEST);
        }
        Quora.Companion.stopColdStartTimer(getPerfLoggingData());
        // The timers restart on every load, so each load is timed from its own start.
        perfLogger.reset();
        perfLogger.startTimer(QPageLoadPerformanceLogger.FINISHED_LOAD_PERF_KEY);
        perfLogger.startTimer(QPageLoadPerformanceLogger.PAGE_READY_PERF_KEY);
        // Any load may be a tab's page (the first feed page joins its tab later); the timer is
        // stopped, and so sent, only for a tab's page.
        perfLogger.startTimer(QPageLoadPerformanceLogger.TAB_FINISHED_LOAD_PERF_KEY);

        String u = getUrl();
        // Given html wins over the url and is used once. With no url, or an empty one, the host's
        // base url serves as the page's base.
        if (html != null && !html.isEmpty()) {
            String baseUrl = (u == null || u.isEmpty()) ? QHost.INSTANCE.baseURL() : u;
            String h = html;
            html = null;
            webview.loadDataWithBaseURL(baseUrl, h, "text/html", "utf-8", null);
        } else if (u != null) {
            WebViewControllerFactory factory = mQba != null ? mQba.getWebViewControllerFactory() : null;
            // The factory may serve the url from its cache instead of making a request.
            if (factory != null && factory.shouldLoadCachedContent(this)) {
                factory.loadCachedContent(this);
            } else {
                if (u.equals(webview.getOriginalUrl())) {
                    // Clear the page first when loading the same url again.
                    webview.loadPage(CLEAR_URL);
                }
                // getHeaders runs once per request and clears the reload fields, so a reload
                // referer applies to one request only.
                webview.loadPage(u, getHeaders());
            }
        }
        // The monitor watches for a stall from here until READY, a failure or a stop.
        pageLoadMonitor.startMonitoring();
    }

    /**
     * wasReady as it stood when the current load began.
     */
    private boolean wasReadyBeforeLoad = false;

    private void clearConsoleOutput() {
        if (consoleOutput != null) {
            consoleOutput.setText("");
        }
    }

    /**
     * A warm load hides the loading view and loads the warming head, or an empty document, with no
     * request. Its finish moves the page to WARMED, not LOADED.
     */
    private void onWarmingStarted() {
        clearConsoleOutput();
        hideLoadingView();
        String baseUrl = getUrl();
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = QHost.INSTANCE.baseURL();
        }
        String h = html != null ? html : "";
        html = null;
        if (webview != null) {
            webview.loadDataWithBaseURL(baseUrl, h, "text/html", "utf-8", null);
        }
    }

    /**
     * Headers of the page's request: the app's, with qprefetch for pages that load unseen and the
     * referer of the page that opened it.
     */
    private Map<String, String> getHeaders() {
        // A new map built from the app headers, so adding qprefetch and referer leaves what
        // appHeaders returned unchanged.
        Map<String, String> headers = new HashMap<>(QRequest.INSTANCE.appHeaders());
        // qprefetch marks a request for a page that is neither showing nor about to show.
        if (!isShowing && !willShowSoon) {
            headers.put("qprefetch", "1");
        }
        // During a reload with a reload referer set, that referer is sent; otherwise the page's
        // sanitized referer is sent, and no header at all when there is none.
        String ref = reload && reloadReferer != null ? reloadReferer : getReferer();
        if (ref != null) {
            headers.put("referer", ref);
        }
        reload = false;
        reloadReferer = null;
        return headers;
    }

    /**
     * Called by QWebViewClient when the webview has finished loading.
     */
    public void onLoadFinished() {
        // A finish while LOADING ends the network timers and moves to LOADED, which at once moves
        // on to JS_WAIT. A finish while WARMING means WARMED. A finish in any other state, such as
        // after READY, is only logged.
        if (loadingState == LoadingState.LOADING) {
            perfLogger.stopTimer(QPageLoadPerformanceLogger.FINISHED_LOAD_PERF_KEY,
                    getPerfLoggingData(), null, false, -1L);
            QProductMonitor.INSTANCE.logWebViewDidFinishLoad(getUrl());
            if (getQuoraActivity() != null && isRootPage()) {
                perfLogger.stopTimer(QPageLoadPerformanceLogger.TAB_FINISHED_LOAD_PERF_KEY,
                        getPerfLoggingData(), null, false, -1L);
            }
            setLoadingState(LoadingState.LOADED);
        } else if (loadingState == LoadingState.WARMING) {
            setLoadingState(LoadingState.WARMED);
        } else {
            QLog.INSTANCE.w(TAG, "onLoadFinished triggered with current state: " + loadingState);
        }
    }

    /**
     * Stops the timers and the monitor and drops the webview left from a user reload. Because the
     * state is already READY, pageShow goes out at once, ahead of the held messages that are
     * flushed next. Ready listeners run last, after the page has received everything sent before.
     */
    private void onReady(LoadingState oldState) {
        wasReady = true;
        if (jsWaitTimer != null) {
            jsWaitTimer.stopTimer();
        }
        pageLoadMonitor.stopMonitoring();
        hideErrorView();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        perfLogger.stopTimer(QPageLoadPerformanceLogger.PAGE_READY_PERF_KEY, getPerfLoggingData(),
                null, false, -1L);
        QProductMonitor.INSTANCE.logWebViewPageReady(getUrl());
        QSpeedLogger.INSTANCE.stopLogging(QSpeedMetric.NAVIGATION, getUrl());
        // A finish duration is logged as a success only when a pull started this load.
        if (pullToRefreshStartTime != -1L) {
            QProductMonitor.INSTANCE.logPullToRefreshFinish(true,
                    System.currentTimeMillis() - pullToRefreshStartTime);
        }
        pullToRefreshStartTime = -1L;
        if (previousWebView != null) {
            destroyWebView(previousWebView);
            previousWebView = null;
            hidingPrevQWebView = false;
        }
        // If the loading view is already gone, the page hears pageReadyComplete at once. Otherwise
        // the view is hidden 500 ms later, but only if the page is still READY then, so a load
        // started in between keeps it showing.
        if (loadingView != null) {
            if (loadingView.getVisibility() == View.GONE) {
                sendMessageToJavaScript(PAGE_READY_COMPLETE_MESSAGE);
            }
            loadingView.postDelayed(new QRunnable(TAG) {
                @Override
                public void tryRun() {
                    if (loadingView != null && loadingState == LoadingState.READY) {
                        loadingView.clearAnimation();
                        loadingView.setVisibility(View.GONE);
                    }
                }
            }, HIDE_LOADING_DELAY_MS);
        }
        if (isShowing) {
            sendMessageToJavaScript(PAGE_SHOW_MESSAGE);
        }
        flushJavaScriptMessageBuffer();

        // The list is copied and cleared first. A listener added during these calls runs at once,
        // since the state is READY, and the loop never sees the list change.
        List<OnReadyListener> listeners = new ArrayList<>(onReadyListeners);
        onReadyListeners.clear();
        for (OnReadyListener listener : listeners) {
            listener.onReady();
        }
        if (mQba instanceof LookupActivity) {
            ((LookupActivity) mQba).onPageReady();
        }
        // The fragment may now start the next page that was waiting on this one.
        QBaseFragment qbf = getQBaseFragment();
        if (qbf != null) {
            qbf.loadNextWaitingQbf();
        }
    }

    /**
     * Handles LOAD_ERROR and JS_TIMEOUT: it stops the timers, closes the open perf timers with a
     * timeout or error key, and reports the error. It then either keeps the content and shows a
     * toast, or shows the error view.
     */
    private void onLoadFailed() {
        pageLoadMonitor.stopMonitoring();
        if (jsWaitTimer != null) {
            jsWaitTimer.stopTimer();
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (pullToRefreshStartTime != -1L) {
            QProductMonitor.INSTANCE.logPullToRefreshFinish(false,
                    System.currentTimeMillis() - pullToRefreshStartTime);
        }
        pullToRefreshStartTime = -1L;
        QCookies.INSTANCE.deleteCookiesToEnforceLimits();
        JSONObject perfData = getPerfLoggingData();
        // A timeout closes only the page-ready timer, because the network load had finished; an
        // error closes both timers.
        if (loadingState == LoadingState.JS_TIMEOUT) {
            perfLogger.stopTimer(QPageLoadPerformanceLogger.PAGE_READY_PERF_KEY, perfData,
                    QPageLoadPerformanceLogger.PAGE_READY_TIMEOUT_PERF_KEY, false, -1L);
            QProductMonitor.INSTANCE.logWebViewPageReadyTimeout(getUrl());
        } else {
            perfLogger.stopTimer(QPageLoadPerformanceLogger.PAGE_READY_PERF_KEY, perfData,
                    QPageLoadPerformanceLogger.ERROR_PERF_KEY, false, -1L);
            perfLogger.stopTimer(QPageLoadPerformanceLogger.FINISHED_LOAD_PERF_KEY, perfData,
                    QPageLoadPerformanceLogger.ERROR_PERF_KEY, false, -1L);
            QProductMonitor.INSTANCE.logWebViewDidFailLoadWithError(getUrl());
        }
        QErrorPageLogger.INSTANCE.sendPageError(getUrl(), "WebView", loadingState.name(),
                lastErrorDescription, lastErrorCode);
        // The content is kept only when the page was ready before this load, still has a webview,
        // and the loading view is not showing. For example, a failed pull-to-refresh on a READY
        // feed gives the connection toast, while a failed first load gives the error view.
        if (wasReadyBeforeLoad && shouldHideErrorViewOnReloadFail() && webview != null
                && loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            // The page still shows its content; only say that the reload failed.
            QErrorPageLogger.INSTANCE.recordPageError(false);
            hideErrorViewOnReloadFail(R.string.connection_error_detailed_message, true);
            return;
        }
        QErrorPageLogger.INSTANCE.recordPageError(true);
        showErrorView();
    }

    /**
     * Inflates the error stub on first use. A stub already gone from its parent, with no binding
     * made from it, leaves nothing to show.
     */
    private void showErrorView() {
        if (binding == null) {
            return;
        }
        if (errorViewBinding == null) {
            ViewStub stub = binding.errorViewStub;
            View inflated = stub.getParent() != null ? stub.inflate() : null;
            if (inflated == null) {
                return;
            }
            errorViewBinding = ErrorViewBinding.bind(inflated);
            errorView = errorViewBinding.getRoot();
            errorViewBinding.retryButton.setOnClickListener(new RetryButtonListener(this));
            // The reset button appears only when the host is not the production instance.
            if (!QHost.INSTANCE.isProductionInstance() && mQba != null) {
                errorViewBinding.resetInstanceButton.setVisibility(View.VISIBLE);
                errorViewBinding.resetInstanceButton.setOnClickListener(
                        new ResetInstanceButtonListener(mQba));
            }
        }
        // A null code or a host-lookup error reads as no reception. Any other code shows its
        // number, a colon and the description, formatted with Locale.US so the digits do not
        // depend on the device's locale.
        if (lastErrorCode == null || lastErrorCode == android.webkit.WebViewClient.ERROR_HOST_LOOKUP) {
            errorViewBinding.errorTitle.setText(R.string.no_reception);
        } else {
            errorViewBinding.errorTitle.setText(String.format(Locale.US, "%d: %s", lastErrorCode,
                    lastErrorDescription));
        }
        errorView.setVisibility(View.VISIBLE);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The error logger is told the error page is hidden on every call, even when the view was
     * never inflated.
     */
    private void hideErrorView() {
        QErrorPageLogger.INSTANCE.markErrorPageHidden();
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * True when the page has shown its content before, so a failed reload keeps that content and
     * only tells the user, instead of covering it with the error view.
     */
    public boolean shouldHideErrorViewOnReloadFail() {
        // previousWebView counts as well, for a webview swap that is still under way.
        return wasReady || previousWebView != null;
    }

    /**
     * Keeps the page's content after a failed reload: hides the loading and error views and says
     * why in a toast.
     */
    public void hideErrorViewOnReloadFail(int messageResId, boolean showMessage) {
        hideLoadingView();
        hideErrorView();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        Context context = getContext();
        if (showMessage && context != null) {
            Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the challenge page the webview got instead of the page, so the user can pass it.
     */
    public void handleCloudflareChallenge() {
        // The load state is left as it was; only the wait timer and the stall monitor stop, so
        // neither fires while the user deals with the page shown.
        handledCloudflareChallenge = true;
        QProductMonitor.INSTANCE.logWebViewCloudflareChallenge(getUrl());
        if (jsWaitTimer != null) {
            jsWaitTimer.stopTimer();
        }
        pageLoadMonitor.stopMonitoring();
        hideErrorView();
        hideLoadingView();
    }

    public boolean isReadyToExecuteJS() {
        return loadingState == LoadingState.READY;
    }

    /**
     * Null is ignored. A listener added while the page is READY runs at once and is not kept.
     */
    public void addOnReadyListener(OnReadyListener listener) {
        if (listener == null) {
            return;
        }
        if (loadingState == LoadingState.READY) {
            listener.onReady();
        } else {
            onReadyListeners.add(listener);
        }
    }

    /**
     * Replaces all waiting listeners with this one.
     */
    public void setOnReadyListener(OnReadyListener listener) {
        onReadyListeners.clear();
        addOnReadyListener(listener);
    }

    public OnWarmedListener getOnWarmedListener() {
        return onWarmedListener;
    }

    public void setOnWarmedListener(OnWarmedListener listener) {
        onWarmedListener = listener;
    }

    /*
     * Loading view, page controls
     */

    public void showLoadingView() {
        // The show is posted to the view's queue and checks loadingViewVisible when it runs, so a
        // setLoadingViewVisible(false) made in between wins.
        if (loadingView == null) {
            return;
        }
        loadingView.post(new QRunnable(TAG) {
            @Override
            public void tryRun() {
                if (loadingView != null && loadingViewVisible) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Posted the same way as showLoadingView, so a show and a hide take effect in the order they
     * were called.
     */
    public void hideLoadingView() {
        if (loadingView == null) {
            return;
        }
        loadingView.post(new QRunnable(TAG) {
            @Override
            public void tryRun() {
                if (loadingView != null) {
                    loadingView.clearAnimation();
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Applied at once, not posted. A show already posted still checks this flag, so it does
     * nothing once the flag is false.
     */
    public void setLoadingViewVisible(boolean visible) {
        loadingViewVisible = visible;
        if (loadingView != null) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called at every load start and reset, so a search bar, new-stories button or paging
     * indicator from the last page does not carry over.
     */
    private void hidePageControls() {
        if (binding != null) {
            binding.searchBarWrapper.setVisibility(View.GONE);
        }
        if (newStoriesButton != null) {
            newStoriesButton.setVisibility(View.GONE);
        }
        if (pagingIndicator != null) {
            pagingIndicator.setVisibility(View.GONE);
        }
        pagingIndicatorActive = false;
    }

    public boolean isWebviewSearchBarVisible() {
        return binding != null && binding.searchBarWrapper.getVisibility() == View.VISIBLE;
    }

    private void showWebviewSearchBar(String hint, boolean focused) {
        if (binding == null) {
            return;
        }
        binding.searchBar.setHint(hint);
        binding.searchBarWrapper.setVisibility(View.VISIBLE);
        if (focused) {
            binding.searchBar.requestFocus();
        }
    }

    public void updateNewStoriesButtonVisibility(boolean visible) {
        if (newStoriesButton != null) {
            newStoriesButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the paging indicator when the user has scrolled to the very bottom of the content
     * and the page said that a next page is coming, otherwise hides it.
     */
    public void updatePagingIndicator(int topPx) {
        // distanceFromContentEnd is the content height in px minus the bottom of the visible area.
        // For example, content of 1000 at density 2 is 2000 px; a 1500 px tall webview scrolled to
        // 450 gives 50. With a 60 px indicator it is shown, and both margins become -50.
        if (pagingIndicator == null || webview == null) {
            return;
        }
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) pagingIndicator.getLayoutParams();
        DisplayMetrics displayMetrics = webview.getResources().getDisplayMetrics();
        int indicatorHeight = lp.height;
        int distanceFromContentEnd = (int) ((webview.getContentHeight() * displayMetrics.density)
                - (webview.getHeight() + topPx));

        if (distanceFromContentEnd > indicatorHeight) {
            pagingIndicator.setVisibility(View.GONE);
        } else {
            pagingIndicator.setVisibility(pagingIndicatorActive ? View.VISIBLE : View.GONE);
            lp.topMargin = -distanceFromContentEnd;
            lp.bottomMargin = -distanceFromContentEnd;
            pagingIndicator.requestLayout();
        }
    }

    /*
     * Pull to refresh
     */

    public void disablePullToRefresh() {
        pullToRefreshEnabled = false;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    public void enablePullToRefresh() {
        pullToRefreshEnabled = true;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * The spinner rests offsetPx below the top, and a pull of headerHeightPx at the page's drag
     * rate refreshes.
     */
    public void setPullToRefreshProperties(int headerHeightPx, int offsetPx, float dragRate) {
        if (swipeRefreshLayout == null) {
            return;
        }
        // The spinner starts at offsetPx and travels down to offsetPx plus the header height.
        swipeRefreshLayout.setProgressViewOffset(false, offsetPx, offsetPx + headerHeightPx);
        // For example, a 100 px header at drag rate 0.5 needs a pull of 100 px, and at rate 1
        // needs 50 px. A rate of 0 or less keeps the layout's default distance.
        if (dragRate > 0) {
            // SwipeRefreshLayout moves its spinner at half the finger's speed.
            swipeRefreshLayout.setDistanceToTriggerSync((int) (headerHeightPx * 0.5f / dragRate));
        }
    }

    public long getPullToRefreshStartTime() {
        return pullToRefreshStartTime;
    }

    /**
     * A page without a pager of its own has no swipe to switch; the page's setSwipeEnabled
     * message goes to the activity's visible fragment instead.
     */
    public void setSwipeEnabled(boolean swipeEnabled) {
    }

    /*
     * Messages from the page
     */

    public void receiveMessage(String jsonString) {
        // Colons are stripped from the name before lookup, and a message without data gets an
        // empty object. Handling is posted to the main looper, so this may be called from any
        // thread.
        try {
            QJSONObject parsed = new QJSONObject(jsonString);
            String messageName = parsed.optString("messageName").replaceAll(":", "");
            JSONObject data = parsed.optJSONObject("data");
            postMessage(messageName, data != null ? data : new JSONObject(), null, null);
        } catch (JSONException e) {
            QLog.INSTANCE.e(TAG, "JSONException while handling: " + jsonString, e);
        }
    }

    /**
     * The form with two plain strings: data1 holds the message's JSON data, except for the
     * messages whose strings are their own (showModalWithHtml: body and url; updateNextPageIndicator:
     * true or false; pingResponse: the ping's id).
     */
    public void receiveMessage(String messageName, String data1, String data2) {
        // data1 is parsed as JSON only when it starts with { after trimming. Otherwise, or when
        // parsing fails, data stays empty, and the raw strings still go on for the handlers that
        // read them.
        if (messageName == null) {
            return;
        }
        JSONObject data = new JSONObject();
        if (data1 != null && data1.trim().startsWith("{")) {
            try {
                data = new JSONObject(data1);
            } catch (JSONException e) {
                QLog.INSTANCE.e(TAG, "JSONException while handling: " + messageName, e);
            }
        }
        postMessage(messageName, data, data1, data2);
    }

    private void postMessage(final String messageName, final JSONObject data, final String data1,
            final String data2) {
        new QHandler(TAG, Looper.getMainLooper()).post(new QRunnable(TAG) {
            @Override
            public void tryRun() {
                dispatchMessage(messageName, data, data1, data2);
            }
        });
    }

    /**
     * Tries the page's own handlers, then the editor, then the broadcaster. A JSONException in the
     * first two ends the message without reaching the broadcaster.
     */
    private void dispatchMessage(String messageName, JSONObject data, String data1, String data2) {
        MessageDict message = MessageDict.Companion.getMessageFromName(messageName);
        try {
            if (handlePageMessage(message, data, data1, data2)) {
                return;
            }
            if (editorManager != null && editorManager.handleJSMessage(message, data)) {
                return;
            }
        } catch (JSONException e) {
            QLog.INSTANCE.e(TAG, "JSONException while handling: " + messageName + " " + data, e);
            return;
        }
        QMessageBroadcaster.INSTANCE.handle(message, data, this);
    }

    /**
     * The messages that only concern this page. Returns false for the others, which go to the
     * handlers registered with QMessageBroadcaster.
     */
    private boolean handlePageMessage(MessageDict message, JSONObject data, String data1,
            String data2) throws JSONException {
        switch (message) {
            case PAGE_READY:
                // windowId and subdomain keep their old values when the data lacks them.
                windowId = data.optString("windowId", windowId);
                subdomain = data.optString("subdomain", subdomain);
                // A page that is warming waits for its body before it counts as ready.
                if (loadingState != LoadingState.WARMING) {
                    setLoadingState(LoadingState.READY);
                }
                return true;
            case SHOW_SEARCH_INPUT:
                showWebviewSearchBar(data.optString("searchPlaceholderText"),
                        data.optBoolean("searchFocus"));
                return true;
            case CLEAR_WEB_VIEW_SEARCH_BAR:
                if (binding != null) {
                    binding.searchBar.setText("");
                }
                return true;
            case UPDATE_NEW_STORIES_BUTTON:
                if (newStoriesButton != null) {
                    Context context = getContext();
                    // The page's text wins. Without it, the button shows the new_stories string,
                    // or nothing when there is no context.
                    String defaultText = context != null ? context.getString(R.string.new_stories) : "";
                    newStoriesButton.setText(data.optString("text", defaultText));
                    updateNewStoriesButtonVisibility(data.optBoolean("visible"));
                }
                return true;
            case SHOW_KEYBOARD:
                KeyboardUtil.INSTANCE.showKeyboard(webview, mQba);
                return true;
            case SHOW_LOADING_VIEW:
                showLoadingView();
                return true;
            case HIDE_LOADING_VIEW:
                hideLoadingView();
                return true;
            case SET_NATIVE_CONSOLE_LOG_VISIBILITY: {
                boolean visible = data.optBoolean("visible");
                if (consoleOutput != null) {
                    consoleOutput.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                if (errorView != null) {
                    errorView.setBackgroundColor(visible ? Color.TRANSPARENT : Color.WHITE);
                }
                return true;
            }
            case SET_SWIPE_ENABLED: {
                QuoraActivity quoraActivity = getQuoraActivity();
                if (quoraActivity != null) {
                    // A missing enabled field means swiping is enabled. Nothing happens unless
                    // getQuoraActivity finds an activity of that type.
                    quoraActivity.setSwipeEnabled(data.optBoolean("enabled", true));
                }
                return true;
            }
            case SET_MODAL_HEAD_HTML:
                // The task is run directly, on this thread, with a copy of the data.
                new ReceiveMessageTask(getPagesManager(), new QJSONObject(data.toString()), this, TAG).run();
                return true;
            case PING_RESPONSE: {
                Integer id = null;
                // The id comes from data1 when it is all digits and not empty, otherwise from the
                // id field of data. For example, data1 "42" gives 42, JSON data with id 7 gives 7,
                // and neither gives null.
                if (data1 != null && TextUtils.isDigitsOnly(data1) && !data1.isEmpty()) {
                    id = Integer.parseInt(data1);
                } else if (data.has("id")) {
                    id = data.optInt("id");
                }
                QClientPerformanceLogger.Companion.getInstance().onJSPingComplete(id);
                return true;
            }
            case UPDATE_NEXT_PAGE_INDICATOR:
                // data1 that is not JSON is read as a boolean, so "true" in any case is true and
                // anything else is false; JSON data uses its visible field. The indicator is then
                // placed from the last scroll position.
                pagingIndicatorActive = data1 != null && !data1.trim().startsWith("{")
                        ? Boolean.parseBoolean(data1) : data.optBoolean("visible");
                updatePagingIndicator(lastTopPx);
                return true;
            case SHOW_MODAL_WITH_HTML: {
                // The page's modal opens as a page of its own, with the html given.
                String body = data2 != null ? data1 : data.optString("html", null);
                String modalUrl = data2 != null ? data2 : data.optString("url", null);
                if (modalUrl == null) {
                    return true;
                }
                JSONObject openData = new JSONObject();
                openData.put("url", modalUrl);
                if (body != null) {
                    openData.put("html", body);
                }
                QMessageBroadcaster.INSTANCE.handle(MessageDict.OPEN_URL, openData, this);
                return true;
            }
            case SHOW_PHOTO_SELECTOR:
                // One photo selector per controller, made on first use and updated with the data
                // of each message; onControllerDestroy removes it.
                if (photoSelectorController == null) {
                    photoSelectorController = new QPhotoSelectorController(this, jsBridge);
                }
                photoSelectorController.updateData(data);
                return true;
            case START_READING_TIME_LOGGING:
                ReadingTimeTracker.INSTANCE.startLogging(data.toString(), subdomain, this);
                return true;
            case FETCH_MORE_STORIES_FOR_FEED: {
                // Fetches the feed's next html into the cache the next load of that url reads.
                final String feedUrl = data.optString("url", getUrl());
                final String callbackId = data.optString("callbackId", null);
                WebViewControllerFactory.Companion.saveUrlDataToFileWithCompletion(feedUrl, () -> {
                    if (callbackId != null) {
                        invokeJavaScriptCallback(callbackId);
                    }
                    return Unit.INSTANCE;
                });
                return true;
            }
            case BROADCAST_ALL_WEB_VIEWS: {
                // messageName is required: getString throws when it is missing, and
                // dispatchMessage's catch ends the message. The set is copied before iterating,
                // and every live controller, this one included, gets the message, held on pages
                // not READY.
                String name = data.getString("messageName");
                JSONObject messageData = data.optJSONObject("data");
                for (QWebViewController controller : new ArrayList<>(liveControllers)) {
                    controller.sendMessageToJavaScript(name, messageData);
                }
                return true;
            }
            default:
                // Unknown messages fall through to the editor and then the broadcaster.
                return false;
        }
    }

    /*
     * Messages to the page
     */

    public void sendMessageToJavaScript(String messageName) {
        sendMessageToJavaScript(messageName, "{}");
    }

    public void sendMessageToJavaScript(String messageName, JSONObject data) {
        sendMessageToJavaScript(messageName, data == null ? "{}" : data.toString());
    }

    /**
     * Sends a message to the page's client.handleMessage. Until the page is ready, messages are
     * held and sent in order when it is.
     */
    public void sendMessageToJavaScript(String messageName, String dataString) {
        // The call only runs if client is defined, so a page without client ignores it. dataString
        // goes in as it is, so it must be a JS expression such as a JSON object; null becomes {}.
        LazyStringBuilder jsString = new LazyStringBuilder();
        jsString.append("if(typeof(client) != 'undefined') { client.handleMessage('", messageName,
                "', ", dataString == null ? "{}" : dataString, ");}");

        // Held in any state other than READY, including after a failure, until onReady flushes the
        // queue or a reset or destroy empties it.
        if (loadingState != LoadingState.READY) {
            javaScriptMessageBuffer.add(jsString);
        } else {
            invokeJavaScript(jsString);
        }
    }

    public void invokeJavaScriptCallback(String callbackId) {
        LazyStringBuilder responseString = new LazyStringBuilder();
        responseString.append("{}");
        invokeJavaScriptCallback(callbackId, responseString);
    }

    public void invokeJavaScriptCallback(String callbackId, JSONObject retval) {
        invokeJavaScriptCallback(callbackId, retval, true);
    }

    /**
     * @param onlyWhenReady when true the callback is dropped unless the page is ready.
     */
    public void invokeJavaScriptCallback(String callbackId, JSONObject retval, boolean onlyWhenReady) {
        LazyStringBuilder responseString = new LazyStringBuilder();
        // A null retval is passed to the page as the JS null.
        responseString.append(retval == null ? "null" : retval.toString());
        invokeJavaScriptCallback(callbackId, responseString, onlyWhenReady);
    }

    /**
     * Invokes a callback that the page's client.invokeCallback handles.
     */
    public void invokeJavaScriptCallback(String callbackId, LazyStringBuilder jsonString) {
        invokeJavaScriptCallback(callbackId, jsonString, true);
    }

    private void invokeJavaScriptCallback(String callbackId, LazyStringBuilder jsonString,
            boolean onlyWhenReady) {
        // Unlike messages, callbacks are never held for later.
        if (onlyWhenReady && loadingState != LoadingState.READY) {
            return;
        }
        // For example, id 12 with {} gives client.invokeCallback(12,{}); the id goes in unquoted,
        // so it must be a JS literal.
        jsonString.prepend("client.invokeCallback(" + callbackId + ",");
        jsonString.append(");");
        invokeJavaScript(jsonString);
    }

    /**
     * Runs a function of one of the page's modules. Args are quoted as JS strings unless they are
     * formatted already.
     */
    public void callJsFromModule(boolean withFormattedArgs, String module, String fn, String... args) {
        // For example, module m, function f and raw args a and b give require('m').f(a,b), with
        // each arg quoted by QUtil.formatJsString. The call runs at once whatever the page's
        // state, with no holding and no client check.
        List<String> collection = new ArrayList<>();
        for (String arg : args) {
            collection.add(withFormattedArgs ? arg : QUtil.INSTANCE.formatJsString(arg));
        }
        LazyStringBuilder command = new LazyStringBuilder();
        command.append("require('", module, "').", fn, "(", TextUtils.join(",", collection), ")");
        invokeJavaScript(command);
    }

    /**
     * Runs the script now, whatever the page's state.
     */
    public void invokeJavaScriptNoBuffer(LazyStringBuilder jsString) {
        invokeJavaScript(jsString);
    }

    private void flushJavaScriptMessageBuffer() {
        LazyStringBuilder jsString;
        // Runs the held scripts in the order they were sent.
        while ((jsString = javaScriptMessageBuffer.poll()) != null) {
            invokeJavaScript(jsString);
        }
    }

    private void invokeJavaScript(final LazyStringBuilder jsString) {
        // WebView calls belong on the main thread, so a call from any other thread is posted
        // there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new QHandler(TAG, Looper.getMainLooper()).post(new QRunnable(TAG) {
                @Override
                public void tryRun() {
                    invokeJavaScript(jsString);
                }
            });
            return;
        }
        // A destroyed or missing webview drops the script.
        if (webview != null) {
            webview.evaluateJavascript(jsString.toString(), null);
        }
    }

    public void alertJSClose() {
        sendMessageToJavaScript(INFORM_CLOSE_MESSAGE);
    }

    /**
     * Back goes first to the editor, then to the page's scripts if they asked for it.
     */
    public boolean handleBackPressed(boolean usedBackPressed) {
        // The editor is told whether it may show the draft exit dialog. A true return means back
        // was used up here; false leaves it to the caller.
        if (editorManager != null
                && editorManager.handleBackPressed(usedBackPressed, shouldShowDraftExitDialog)) {
            return true;
        }
        if (handleBackButtonInJavaScript) {
            sendMessageToJavaScript(DECIDE_CLOSE_MESSAGE);
            return true;
        }
        return false;
    }

    /**
     * Pages opened one right after the other are dropped, so a double tap opens one page.
     */
    public boolean shouldThrottlePageOpen() {
        // For example, with a limit of L ms, opens at t and t+0.5L: the second is throttled and
        // does not move lastPageOpenTime, so a third open at t+1.1L goes through.
        long now = System.currentTimeMillis();
        if (now - lastPageOpenTime < MessageUtils.DEFAULT_RATE_LIMIT) {
            return true;
        }
        lastPageOpenTime = now;
        return false;
    }

    /*
     * Webview
     */

    public QWebView getWebview() {
        return webview;
    }

    /**
     * Makes wv the page's webview, in the layout where the current one is.
     */
    public void setWebview(QWebView wv) {
        // The new webview takes the old one's place only when the old one is attached and
        // different. The old one is not destroyed here; reload keeps it as previousWebView.
        QWebView old = webview;
        webview = wv;
        if (old != null && wv != null && old != wv && old.getParent() != null) {
            QUtil.replaceView(old, wv);
        }
    }

    public QWebView getPreviousWebView() {
        return previousWebView;
    }

    public void setPreviousWebView(QWebView wv) {
        previousWebView = wv;
    }

    public boolean getHidingPrevQWebView() {
        return hidingPrevQWebView;
    }

    public void setHidingPrevQWebView(boolean hiding) {
        hidingPrevQWebView = hiding;
    }

    public boolean isWebViewValid() {
        return !destroyed && webview != null;
    }

    public void setWebViewVisibility(int visibility) {
        if (webview != null) {
            webview.setVisibility(visibility);
        }
    }

    /**
     * height is in dp when isDp, else in px; for example, 100 dp at density 2 sets 200 px. A
     * webview with no layout params gets full width. An action view container is told the new
     * height in px.
     */
    public void setWebViewSize(int height, boolean isDp) {
        if (webview == null) {
            return;
        }
        int heightPx = isDp ? MetricsUtil.INSTANCE.dpToPx((float) height) : height;
        ViewGroup.LayoutParams lp = webview.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
        } else {
            lp.height = heightPx;
        }
        webview.setLayoutParams(lp);
        if (container instanceof ActionviewContainer) {
            ((ActionviewContainer) container).handleContentHeightChange(heightPx);
        }
    }

    /**
     * Kept for webviews made later as well as applied to the current one.
     */
    public void registerScrollChangeListener(QWebView.OnScrollChangedListener listener) {
        scrollChangeListeners.add(listener);
        if (webview != null) {
            webview.registerOnScrollChangedListener(listener);
        }
    }

    /**
     * Sets the page's background color for this and every later webview.
     */
    public void registerBackgroundColor(int color) {
        // Without a webview nothing is stored, so later webviews do not get this color.
        if (webview != null) {
            webview.registerBackgroundColor(color);
            webview.setBackgroundColor(color);
        }
    }

    public int getCaretPos() {
        return caretPos;
    }

    public void setCaretPos(int pos) {
        // Stored even when there is no webview.
        caretPos = pos;
        if (webview != null) {
            webview.setCaretPos(pos);
        }
    }

    public void scrollToTop() {
        if (webview != null) {
            webview.scrollTo(0, 0);
        }
    }

    public void smoothScrollToTop() {
        if (webview != null) {
            webview.smoothScrollToTop();
        }
    }

    public boolean canScrollUp() {
        // canScrollVertically(-1) is true when the content can scroll up, that is, the page is not
        // at its top.
        return webview != null && webview.canScrollVertically(-1);
    }

    public void setNativeVideoFullscreen(boolean fullscreen) {
        setVideoFullscreen(fullscreen);
    }

    /**
     * Hides the system bars while a video plays fullscreen.
     */
    public void setVideoFullscreen(boolean fullscreen) {
        // Needs an activity. The FullscreenSystemBars helper is made once for its window and
        // reused.
        if (mQba == null) {
            return;
        }
        if (fullscreenSystemBars == null) {
            fullscreenSystemBars = new FullscreenSystemBars(mQba.getWindow());
        }
        if (fullscreen) {
            fullscreenSystemBars.enter();
        } else {
            fullscreenSystemBars.exit();
        }
    }

    /*
     * Resetting for reuse
     */

    /**
     * Clears what the last page set on the native views, before the webview shows another page.
     */
    public void resetNativeStateForWebview() {
        // Messages held for the last page are dropped so they never reach the next one.
        containerUIState = ContainerUIState.Companion.getDefaultNativeState();
        askToolbarData = null;
        hidePageControls();
        hideErrorView();
        clearConsoleOutput();
        javaScriptMessageBuffer.clear();
        if (binding != null) {
            binding.searchBar.setText("");
        }
    }

    /**
     * Returns the per-page flags to their defaults; wasReady, loadingState and the url are left as
     * they are.
     */
    public void resetFlags() {
        ignoreDismiss = false;
        shouldShowDraftExitDialog = true;
        handleBackButtonInJavaScript = false;
        handledCloudflareChallenge = false;
        reload = false;
        reloadReferer = null;
        willShowSoon = false;
        lastErrorCode = null;
        lastErrorDescription = "";
        pullToRefreshStartTime = -1L;
        lastTopPx = -1;
    }

    /**
     * The old editor is removed before the new manager is made with the same bridge.
     */
    public void resetEditorManager() {
        if (editorManager != null) {
            editorManager.removeEditor();
        }
        editorManager = new EditorManager(this, jsBridge);
    }

    /*
     * Url
     */

    public String getUrl() {
        // For example, setUrl(u) followed by two getUrl calls sanitizes u once; the second call
        // returns the cached result.
        if (url == null) {
            return null;
        }
        return sanitizedUrl != null ? sanitizedUrl
                : (sanitizedUrl = QHost.INSTANCE.sanitizeUrlForWebView(url));
    }

    public void setUrl(String newUrl) {
        url = newUrl;
        sanitizedUrl = null;
    }

    /**
     * initialHtml replaces any html not yet loaded, even when it is null.
     */
    public void setUrl(String newUrl, String initialHtml) {
        setUrl(newUrl);
        html = initialHtml;
    }

    /**
     * Loads another url in this page.
     */
    public void replaceUrl(String newUrl) {
        // reload(false) never swaps webviews, so the loading view shows if it is allowed.
        setUrl(newUrl);
        reload();
    }

    public String getReferer() {
        // Sanitized on every call, unlike the url.
        return referer == null ? null : QHost.INSTANCE.sanitizeUrlForWebView(referer);
    }

    public void setReferer(String newReferer) {
        referer = newReferer;
    }

    public String getReloadReferer() {
        return reloadReferer;
    }

    public void setReloadReferer(String newReloadReferer) {
        reloadReferer = newReloadReferer;
    }

    public boolean getReload() {
        return reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public String getSubdomain() {
        return subdomain;
    }

    /*
     * Owners
     */

    public QBaseActivity getQBaseActivity() {
        return mQba;
    }

    public void setQBaseActivity(QBaseActivity qba) {
        mQba = qba;
    }

    public QBaseActivity getBaseActivity() {
        return mQba;
    }

    public Activity getActivity() {
        return mQba;
    }

    /**
     * The activity first, else the webview's context, else null.
     */
    public Context getContext() {
        if (mQba != null) {
            return mQba;
        }
        return webview != null ? webview.getContext() : null;
    }

    public QuoraActivity getQuoraActivity() {
        return mQba instanceof QuoraActivity ? (QuoraActivity) mQba : null;
    }

    public QWebViewFragment getQWVF() {
        return mQwvf;
    }

    public void setQWVF(QWebViewFragment qwvf) {
        mQwvf = qwvf;
    }

    public QBaseFragment getQBaseFragment() {
        // The fragment set through setQWVF wins over the one given at construction.
        return mQwvf != null ? mQwvf : mFragment;
    }

    /** Whether this page's fragment is gone; a controller with none counts as gone. */
    public boolean isFragmentDestroyed() {
        QBaseFragment qbf = getQBaseFragment();
        return qbf == null || qbf.isDestroyed();
    }

    public FragmentManager getFragmentManager() {
        Fragment fragment = getQBaseFragment();
        // An added fragment's parent manager, else the activity's manager, and null when neither
        // is there.
        if (fragment != null && fragment.isAdded()) {
            return fragment.getParentFragmentManager();
        }
        return mQba != null ? mQba.getSupportFragmentManager() : null;
    }

    public PagesManager getPagesManager() {
        return mQba != null ? mQba.getPagesManager() : null;
    }

    public View getView() {
        return view;
    }

    public ControllerInitArgs getInitArgs() {
        return initArgs;
    }

    public void setInitArgs(ControllerInitArgs initArgs) {
        this.initArgs = initArgs;
    }

    /**
     * Arguments of a switcher tab's page: its url and the look of its loading view.
     */
    public void setArgs(Bundle args) {
        // Only the url is read here. It goes into the init args, made if missing, and into the
        // controller's url.
        this.args = args;
        if (args == null) {
            return;
        }
        if (initArgs == null) {
            initArgs = new ControllerInitArgs();
        }
        if (args.getString("url") != null) {
            initArgs.setUrl(args.getString("url"));
            setUrl(args.getString("url"));
        }
    }

    public QWebViewControllerProperties getProperties() {
        return properties;
    }

    public boolean isRequestedWarming() {
        return initArgs != null && initArgs.getRequestedWarming();
    }

    /*
     * Container
     */

    public void setContainerInfo(QTab csmType, ContainerType containerType, BaseContainer container) {
        this.csmType = csmType;
        this.containerType = containerType;
        this.container = container;
    }

    public QTab getCsmType() {
        return csmType;
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public BaseContainer getContainer() {
        return container;
    }

    public BasePagelet getPagelet() {
        QBaseFragment qbf = getQBaseFragment();
        return qbf != null ? qbf.getPagelet() : null;
    }

    public boolean isSideBar() {
        return containerType == ContainerType.CT_SIDEBAR;
    }

    public boolean isSwitcherTabPage() {
        return isSwitcherTabPage;
    }

    public void setIsSwitcherTabPage(boolean isSwitcherTabPage) {
        this.isSwitcherTabPage = isSwitcherTabPage;
    }

    /**
     * The bottom page of a tab's root container.
     */
    public boolean isRootPage() {
        // A page in a root container is the root unless the container's first pagelet belongs to
        // another controller. With no container, or no first pagelet, it counts as root.
        if (containerType != ContainerType.CT_ROOT) {
            return false;
        }
        if (container == null) {
            return true;
        }
        BasePagelet bottom = container.getPagelet(0);
        return bottom == null || bottom.getWebViewController() == this;
    }

    public boolean isHomeTab() {
        return csmType == QTab.FEED;
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void setWillShowSoon(boolean willShowSoon) {
        this.willShowSoon = willShowSoon;
    }

    public ContainerUIState getContainerUIState() {
        return containerUIState;
    }

    /**
     * The page's title and buttons, shown by its activity and its own nav bar.
     */
    public void setPageActionOptions(JSONObject options) {
        // The options go into containerUIState, then to the nav bar if one is inflated, and then
        // to the activity.
        containerUIState.setPageActionOptions(options);
        if (navBar != null) {
            navBar.setWebViewController(this);
            navBar.applyFromContainerState(containerUIState);
        }
        if (mQba != null) {
            mQba.setContainerUIState(containerUIState, this);
        }
    }

    public JSONObject getAskToolbarData() {
        return askToolbarData;
    }

    public void setAskToolbarData(JSONObject data) {
        askToolbarData = data;
    }

    public boolean getIgnoreDismiss() {
        return ignoreDismiss;
    }

    public void setIgnoreDismiss(boolean ignoreDismiss) {
        this.ignoreDismiss = ignoreDismiss;
    }

    public boolean getShouldShowDraftExitDialog() {
        return shouldShowDraftExitDialog;
    }

    public void setShouldShowDraftExitDialog(boolean show) {
        shouldShowDraftExitDialog = show;
    }

    public boolean getHandleBackButtonInJavaScript() {
        return handleBackButtonInJavaScript;
    }

    public void setHandleBackButtonInJavaScript(boolean handle) {
        handleBackButtonInJavaScript = handle;
    }

    public boolean getHandledCloudflareChallenge() {
        return handledCloudflareChallenge;
    }

    public int getViewPagerPosition() {
        return viewPagerPosition;
    }

    public void setViewPagerPosition(int position) {
        viewPagerPosition = position;
    }

    /*
     * Views for the page's helpers
     */

    /**
     * The page's own nav bar, inflated the first time it is asked for once the init args ask for
     * one, which may be after the view was made (a warmed page pushed on a tab's stack).
     */
    public QNavBar getNavBar() {
        // Returns null while there is no view or the args ask for no nav bar. The stub is inflated
        // at most once, unless inflation gave null, in which case the next call tries again.
        if (navBar == null && binding != null && initArgs != null && initArgs.getShowNavBar()) {
            navBar = QNavBar.Companion.inflateViewStubWithViewBinding(binding.qNavbarWvf);
            if (navBar != null) {
                navBar.setWebViewController(this);
            }
        }
        return navBar;
    }

    public View getEditorToolbarView() {
        return editorToolbarView;
    }

    public View getToastContainer() {
        return toastContainer;
    }

    public EditorManager getEditorManager() {
        return editorManager;
    }

    public View getLoadingView() {
        return loadingView;
    }

    public TextView getConsoleOutput() {
        return consoleOutput;
    }

    public Button getNewStoriesButton() {
        return newStoriesButton;
    }

    public boolean getNewStoriesButtonInAnimation() {
        return newStoriesButtonInAnimation;
    }

    public void setNewStoriesButtonInAnimation(boolean inAnimation) {
        newStoriesButtonInAnimation = inAnimation;
    }

    public int getLastTopPx() {
        return lastTopPx;
    }

    public void setLastTopPx(int topPx) {
        lastTopPx = topPx;
    }

    public Integer getLastErrorCode() {
        return lastErrorCode;
    }

    public void setLastErrorCode(Integer code) {
        lastErrorCode = code;
    }

    public String getLastErrorDescription() {
        return lastErrorDescription;
    }

    public void setLastErrorDescription(String description) {
        lastErrorDescription = description;
    }

    public JsWaitTimer getJsWaitTimer() {
        return jsWaitTimer;
    }

    public QPageLoadMonitor getPageLoadMonitor() {
        return pageLoadMonitor;
    }

    /**
     * Marks the start of a tab's page load for the tab that was tapped.
     */
    /** The page's url and window id, sent with its load timings. */
    private JSONObject getPerfLoggingData() {
        // For example, url u and windowId w give url u and windowId w. An empty windowId, the
        // default before PAGE_READY, is left out.
        QJSONObject data = new QJSONObject();
        data.put("url", getUrl());
        if (!windowId.isEmpty()) {
            data.put("windowId", windowId);
        }
        return data;
    }

    /**
     * Only logs, and sends pageShow again to a page that is showing and READY; a page not yet
     * READY hears pageShow from onReady instead.
     */
    public void startPerfLoggingForTabPageLoad(String originTabName) {
        QLog.INSTANCE.i(TAG, "tab page load from " + originTabName + " for " + getUrl());
        if (isShowing && loadingState == LoadingState.READY) {
            sendMessageToJavaScript(PAGE_SHOW_MESSAGE);
        }
    }
}
