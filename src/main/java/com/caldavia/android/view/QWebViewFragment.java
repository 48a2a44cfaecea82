/*
 * Hosts one web page in an Android fragment, on either the platform WebView (QWebView) or a
 * Crosswalk XWalkView (QXWebView); the engine is chosen once in onCreateView. setLoadingState is
 * the single state machine behind the page: it starts loads from given HTML, a request-cache entry
 * or the network, shows and hides the loading, error and paging views, arms timers and fires
 * one-shot warmed and ready listeners. Each engine's client reports load finishes and errors back
 * into that machine. JavaScript reaches Java through a bridge object whose sendMessage calls are
 * dispatched by message name to views, local storage, the activity, the editor manager or the
 * broadcaster. Java reaches JavaScript through invokeJavaScript, and messages sent before READY on
 * API 19 and later are held and flushed once READY is reached.
 */
package com.caldavia.android.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldavia.android.ActionBarContentActivity;
import com.caldavia.android.ContentActivity;
import com.caldavia.android.LookupActivity;
import com.caldavia.android.QBaseActivity;
import com.caldavia.android.Quora;
import com.caldavia.android.QuoraActivity;
import com.caldavia.android.R;
import com.caldavia.android.experiments.QSettings;
import com.caldavia.android.logging.QActionLogger;
import com.caldavia.android.logging.QActionLoggerDelegate;
import com.caldavia.android.logging.QClientPerformanceLogger;
import com.caldavia.android.logging.QNetworkLogger;
import com.caldavia.android.logging.QPerformanceLogger;
import com.caldavia.android.messages.QMessageBroadcaster;
import com.caldavia.android.model.JSBridge;
import com.caldavia.android.model.QCookies;
import com.caldavia.android.model.QHost;
import com.caldavia.android.model.QLocalStorage;
import com.caldavia.android.model.QRequestCache;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.model.ZenteroManager;
import com.caldavia.android.networking.QNetworkCalls;
import com.caldavia.android.networking.QPageLoadMonitor;
import com.caldavia.android.networking.QRequest;
import com.caldavia.android.util.HandlerTimer;
import com.caldavia.android.util.QHandler;
import com.caldavia.android.util.LazyStringBuilder;
import com.caldavia.android.util.QJSONObject;
import com.caldavia.android.util.QLog;
import com.caldavia.android.util.MetricsUtil;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.util.SDKVersionUtil;
import com.caldavia.android.util.KeyboardUtil;
import com.caldavia.android.util.ClipboardUtil;
import com.caldavia.android.util.ExternalUrlIntentUtil;
import com.caldavia.android.util.ScreenUtil;
import com.caldavia.android.util.QOnClickListener;
import com.caldavia.android.fragments.qwvf.QWebView;
import com.caldavia.android.util.StatusBarUtil;
import com.caldavia.android.messages.IMessageHandlerCallback;
import com.caldavia.android.fragments.qwvf.QWebViewController;
import com.caldavia.android.messages.MessageDict;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkPaintListener;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * The lint suppression covers setupWebviews, which turns JavaScript on for the platform WebView;
 * as the action-logger delegate, the fragment answers readiness and viewport queries by running
 * page JavaScript.
 */
@SuppressLint("SetJavaScriptEnabled")
public class QWebViewFragment extends QBaseFragment implements QActionLoggerDelegate {

  protected static final String TAG = QWebViewFragment.class.getSimpleName();
  /**
   * Used twice: as the delay before onDestroy tears down the web view, and as the dev-only wait
   * before the loading view's reset-instance button appears.
   */
  private static final int WEBVIEW_WAIT_TIME = 10 * 1000;
  /**
   * Sent to the page when a navigation button built in onActionMenuShown is tapped.
   */
  public static final String DECIDE_CLOSE_MESSAGE = "navigationButtonPressed";
  public static final String DISABLE_PTR_KEY = "disablePullToRefresh";
  public static final String IS_EDITOR = "isEditorWebview";
  /**
   * Sent by alertJSClose when back is pressed and the editor did not consume it.
   */
  public static final String INFORM_CLOSE_MESSAGE = "closeNavigationButtonPressed";
  /**
   * Registered with QMessageBroadcaster in onCreateView; each broadcast carries an inner
   * messageName and data that broadcastCallback forwards to this page's JavaScript.
   */
  public static final String BROADCAST_MESSAGE_NAME = "broadcastAllWebViews";
  /**
   * Read from the arguments in onCreateView before the engine is chosen, because the overlay flag
   * is one input to that choice.
   */
  public static final String IS_OVERLAY_WEBVIEW_KEY = "isOverlayWebview";
  public static final String BACKGROUND_COLOR_KEY = "backgroundColor";
  /**
   * Sent when the page is shown while READY, or on reaching READY while already shown.
   */
  private static final String PAGE_SHOW_MESSAGE = "pageShow";
  /**
   * A stored value of 0 (the registered default) leaves the page-load monitor's own wait duration
   * in place.
   */
  private static final String STALLING_RETRY_TIME_DEFAULT_KEY = "stalling_retry_seconds";
  /**
   * Kept as a string and parsed with Integer.parseInt when FINISHED arms the post-network timer;
   * the registered default is 20000 ms.
   */
  private static final String POST_NETWORK_TIMEOUT_MS_KEY = "postNetworkTimeoutMs";

  /**
   * Result tag passed when the load timers are stopped because of LOAD_ERROR.
   */
  private static final String ERROR_PERF_KEY = "web_view_did_fail_load_with_error";
  private static final String FINISHED_LOAD_PERF_KEY = "web_view_did_finish_load";
  private static final String PAGE_READY_PERF_KEY = "web_view_page_ready";

  /**
   * Loaded to blank the view before reloading the same URL and as the whole load of the RESETTING
   * state.
   */
  private static final String CLEAR_URL = "about:blank";

  /**
   * These three names are sent to the page from onActivityResult, one per recognised result code
   * of request 1.
   */
  private static final String SUCCESS_MSG = "richTextEditorSubmitSucceeded";
  private static final String CANCEL_MSG = "richTextEditorSubmitCancelled";
  private static final String FAILURE_MSG = "richTextEditorSubmitFailed";

  public static QWebViewFragment  fragmentThatLaunchedActivity = null;

  private EditText webviewSearchBar;
  private LoadingIndicator pagingIndicator;
  private LoadingIndicator prefetchLoadingIndicator;
  private Button newStoriesButton;
  private Button tryAgainButton;
  private Button errorResetInstanceButton;
  private Button loadingResetInstanceButton;
  private View webviewView;
  private QWebviewInterface webviewInterface;
  private LoadingIndicator loadingSpinnerView;
  private View loadingView;
  private View progressBarWrapper;
  private QPerformanceLogger perfLogger;
  /**
   * True between onPageShow and onPageHide; it adds the qprefetch header, gates loading-bar
   * updates and decides whether pageShow is sent on READY.
   */
  private boolean isShowing = false;
  /**
   * Set from the page's updateNextPageIndicator message and cleared on every state other than
   * READY and FINISHED; the paging indicator can only become visible while it is true.
   */
  private boolean pagingIndicatorActive = false;
  /**
   * One-shot suppression: showLoadingRunnable skips one show and resets the flag, so only the next
   * show is swallowed.
   */
  private boolean hideLoadingView = false;
  private boolean isDialog = false;
  private String subdomain = "www";
  /**
   * -1 until the first scroll event; updateNextPageIndicator then reuses the latest top offset.
   */
  private int lastTopPx = -1;
  /**
   * Filled from the PageReady message; an absent windowId becomes an empty string, which
   * getPerfLoggingData leaves out.
   */
  public String windowId;
  private ProgressBar loadingBar;
  /**
   * Fixed by determineXWalkUsage during onCreateView; nearly every engine-specific branch below
   * reads it.
   */
  private boolean useXWalk = false;
  /**
   * Set once the Crosswalk paint heuristic fires and never reset here, so the paint callback runs
   * at most once per fragment.
   */
  private boolean paintedXWalk = false;
  /**
   * Read from the arguments; when true, onCreateView enters WARMING instead of STARTED.
   */
  private boolean isWarmingLoad = false;
  private boolean isModalWebview = false;
  private boolean isActionViewWebview = false;
  private boolean isOverlayWebview = false;

  static {
    // Defaults for the three keys read later through QKeyValueStore when nothing has been stored
    // for them.
    QKeyValueStore.registerStringDefault(POST_NETWORK_TIMEOUT_MS_KEY, Integer.toString(20000));
    QKeyValueStore.registerIntegerDefault(BACKGROUND_COLOR_KEY, -2);
    QKeyValueStore.registerIntegerDefault(STALLING_RETRY_TIME_DEFAULT_KEY, 0);
  }

  /**
   * Called once when the state becomes WARMED, then dropped, so a listener must be set again for
   * each warming load.
   */
  public interface OnWarmedListener {
    void onWarmed();
  }

  /**
   * Called once when the state becomes READY, then dropped.
   */
  public interface OnReadyListener {
    void onReady();
  }
  /**
   * Both listeners are invoked only after currentLoadingState already holds the new state.
   */
  private OnWarmedListener onWarmedListener;
  private OnReadyListener onReadyListener;

  /**
   * One load request held back while a reset is in progress and replayed by onResetComplete.
   */
  public static class PendingLoadData {
    public boolean isWarmingLoad;
    public String url;
    public String html;

    public PendingLoadData(boolean isWarmingLoad, String url, String html) {
      this.isWarmingLoad = isWarmingLoad;
      this.url = url;
      this.html = html;
    }
  }

  /**
   * Only the most recent request survives: a second setUrlAndLoadWhenReady during the same reset
   * overwrites the first.
   */
  private PendingLoadData pendingLoadData;
  /**
   * Becomes true when the blank reset page has finished with no pending load, so later requests
   * load at once even though the state is still RESETTING.
   */
  private boolean resetFinished = false;

  /**
   * null means no code was recorded; the error view then shows the no-reception text, the same as
   * a host-lookup failure.
   */
  private Integer lastErrorCode = null;
  private String lastErrorDescription = "";
  private String lastErrorUrl = "";
  /**
   * The raw URL; getUrl returns a sanitized copy that is cached in sanitizedUrl.
   */
  private String url = null;
  private String referer = null;
  /**
   * Memo for getUrl, cleared by every setUrl call so a new URL is sanitized again.
   */
  private String sanitizedUrl = null;
  /**
   * HTML to show instead of fetching the URL; loadFromHtml sets it back to null after use, so the
   * next STARTED goes to the cache or network.
   */
  private String html = null;
  /**
   * Stamped by onPageShow and reload; onPageHide reports the time elapsed since then.
   */
  private long pageLoadWaitStartTime;

  /**
   * READY, LOAD_ERROR and POST_NETWORK_TIMEOUT are end states; STARTED, INITIAL, WARMING and
   * RESETTING are the only states accepted after an end state.
   */
  public enum LoadingState {
    INITIAL, STARTED, FINISHED, READY, LOAD_ERROR, POST_NETWORK_TIMEOUT, RESETTING, WARMING, WARMED
  }

  /**
   * null until onCreateView sets INITIAL.
   */
  private LoadingState currentLoadingState;

  /**
   * Options the page sent for its action bar; an empty object means none, and onActionMenuShown
   * tests for that with length().
   */
  private JSONObject pageActionOptions = new JSONObject();
  private JSONObject navigationButtonOptions = new JSONObject();
  private QPageLoadMonitor pageLoadMonitor;
  /**
   * Both timers are stopped and dropped in onPause, so neither a dev timeout nor a post-network
   * timeout can fire while the fragment is paused.
   */
  private HandlerTimer devTimeoutTimer;
  private HandlerTimer postNetworkTimer;

  /**
   * A concurrent queue, because invokeJavaScript adds to it from the UI thread while the page
   * drains it through the bridge's popEvalBuffer.
   */
  protected Queue<String> evalBuffer = new ConcurrentLinkedQueue<String>();
  /**
   * Only touched on the main thread: additions are posted there and the scroll listener removes
   * entries that have fired.
   */
  private final ArrayList<ScrollPositionCallback> scrollCallbacks = new ArrayList<ScrollPositionCallback>();
  /**
   * Holds page messages built before READY on API 19 and later; the READY transition replays them
   * in order.
   */
  private Queue<LazyStringBuilder> kitKatJavaScriptMessageBuffer = new LinkedList<LazyStringBuilder>();

  private JSBridge bridge;
  private PullToRefreshManager pullToRefreshManager;
  private EditorManager editorManager;

  /**
   * Stores the URL under the "url" key that parseArgs reads back.
   */
  public static QWebViewFragment newInstance(String url) {
    QWebViewFragment fragment = new QWebViewFragment();

    Bundle args = new Bundle();
    args.putString("url", url);
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * This page as the main version's page services see it (the bridge, the page-load monitor, the
   * message handlers, the client performance logger): what they ask of a page goes to this fragment.
   */
  private final QWebViewController pageController = new QWebViewController(null) {
    @Override
    public String getUrl() {
      return QWebViewFragment.this.getUrl();
    }

    @Override
    public void reload(boolean userReloaded) {
      QWebViewFragment.this.reload();
    }

    @Override
    public void sendMessageToJavaScript(String messageName, String dataString) {
      QWebViewFragment.this.sendMessageToJavaScript(messageName, dataString);
    }

    // The onlyWhenReady flag is not consulted; the fragment's invokeJavaScriptCallback drops every
    // call made outside READY anyway.
    @Override
    public void invokeJavaScriptCallback(String callbackId, JSONObject retval, boolean onlyWhenReady) {
      LazyStringBuilder jsonString = new LazyStringBuilder();
      // A null return value is sent to the page as the literal null.
      jsonString.append(retval == null ? "null" : retval.toString());
      QWebViewFragment.this.invokeJavaScriptCallback(callbackId, jsonString);
    }

    @Override
    public void invokeJavaScriptCallback(String callbackId, LazyStringBuilder jsonString) {
      QWebViewFragment.this.invokeJavaScriptCallback(callbackId, jsonString);
    }

    @Override
    public void invokeJavaScriptNoBuffer(LazyStringBuilder jsString) {
      QWebViewFragment.this.invokeJavaScriptNoBuffer(jsString);
    }

    @Override
    public void callJsFromModule(boolean withFormattedArgs, String module, String fn, String... args) {
      QWebViewFragment.this.callJsFromModule(withFormattedArgs, module, fn, args);
    }

    // Reports destroyed only when the fragment lifecycle has reached DESTROYED.
    @Override
    public boolean isFragmentDestroyed() {
      return getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
    }

    @Override
    public Activity getActivity() {
      return QWebViewFragment.this.getActivity();
    }

    @Override
    public Context getContext() {
      return QWebViewFragment.this.getContext();
    }

    @Override
    public FragmentManager getFragmentManager() {
      // Returns null while detached, because getParentFragmentManager throws when the fragment is
      // not attached.
      return isAdded() ? getParentFragmentManager() : null;
    }
  };

  /**
   * The action logger and page-load monitor are built here so they exist before onCreateView; the
   * monitor reports through pageController.
   */
  public QWebViewFragment() {
    super();
    actionLogger = new QActionLogger(this);
    pageLoadMonitor = new QPageLoadMonitor(pageController);
    // A stored value of 0 keeps the monitor's own default wait.
    int stallingRetryAfterSeconds = QKeyValueStore.getInteger(STALLING_RETRY_TIME_DEFAULT_KEY);
    if (stallingRetryAfterSeconds != 0) {
      pageLoadMonitor.setWaitDurationSeconds(stallingRetryAfterSeconds);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Stops monitoring, then schedules the web view's teardown WEBVIEW_WAIT_TIME (10 s) later and
   * resets the performance logger.
   */
  @Override
  public void onDestroy() {
    if (pageLoadMonitor != null) {
      pageLoadMonitor.stopMonitoring();
    }

    // A Handler made here binds to the calling thread's looper, which for lifecycle callbacks is
    // the main thread.
    Handler h = new Handler();
    h.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Crosswalk views are torn down through destroyCore and never enter the null check below.
        if (useXWalk) {
          ((QXWebView) webviewView).destroyCore();
        } else {
          if (webviewView != null) {
            viewWillEndActionLogging();
            QWebView webview = (QWebView) webviewView;
            // The fields are cleared before destroy so later calls that check webviewView or
            // webviewInterface for null skip the dead view.
            webviewView = null;
            webviewInterface = null;
            // An IllegalArgumentException from destroy is logged and swallowed so it cannot crash
            // the delayed runnable.
            try {
              webview.destroy();
            } catch (IllegalArgumentException e) {
              QLog.e(TAG, "Error destroying webview", e);
            }
          }
        }
      }
    }, WEBVIEW_WAIT_TIME);
    perfLogger.reset();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    // Crosswalk cookie handling is switched off while paused and switched back on in onResume.
    QCookies.setXWalkOverride(false);
    if (devTimeoutTimer != null) {
      devTimeoutTimer.stop();
      devTimeoutTimer = null;
    }

    if (postNetworkTimer != null) {
      postNetworkTimer.stop();
      postNetworkTimer = null;
    }

    super.onPause();
  }

  @Override
  public void onResume() {
    // Restores this fragment's engine choice for cookie handling, since another fragment may have
    // changed it while this one was paused.
    QCookies.setXWalkOverride(useXWalk);
    super.onResume();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // A fragment tagged "dialogWebview" does not add to the options menu.
    if (!"dialogWebview".equals(getTag())) {
      setHasOptionsMenu(true);
    }
    perfLogger = new QPerformanceLogger(this);

    if (getArguments() != null) {
      // Must run before determineXWalkUsage, which takes the overlay flag as input.
      isOverlayWebview = getArguments().getBoolean(IS_OVERLAY_WEBVIEW_KEY, false);
    }
    // The engine must be chosen before inflateWebview creates the view and before the bridge type
    // is picked.
    determineXWalkUsage();

    // Removed again in onDestroyView.
    QMessageBroadcaster.register(MessageDict.Companion.getMessageFromName(BROADCAST_MESSAGE_NAME), broadcastCallback);

    ViewGroup v = (ViewGroup) inflater.inflate(R.layout.webview_fragment, container, false);

    // The engine view has to exist before initializeViewRefs casts it to QWebviewInterface.
    inflateWebview(v);

    if (useXWalk) {
      setupCrosswalkCookies(); // crosswalk must receive cookies AFTER it initialized
      QCookies.copyCookiesToXWalk();
    }

    // loadingBar exists only with the new loading style and a visible action bar; elsewhere it
    // stays null, and every use below checks for that.
    if (QSettings.IS_NEW_LOADING_STYLE.isEnabled() && ((QBaseActivity) getActivity()).isActionBarShowing()) {
      setupLoadingBar(inflater);
    }

    // Each engine needs a bridge whose methods carry its own JavascriptInterface annotation.
    if (useXWalk) {
      bridge = new XJSBridge(this);
    } else {
      bridge = new StandardJSBridge(this);
    }

    // The editor manager must exist before any setLoadingState call, because STARTED and WARMING
    // call hideEditor.
    editorManager = new EditorManager(this, bridge);
    editorManager.onCreateView(v, savedInstanceState);
    // View references are needed by setupButtons and by every state transition that follows.
    initializeViewRefs(v);
    setupPullToRefresh();
    setupWebviews();
    QClientPerformanceLogger.getInstance().registerFragment(pageController);
    // Applies the stored background color; registerBackgroundColor skips Crosswalk views and
    // colors already registered.
    registerBackgroundColor(QKeyValueStore.getInteger(BACKGROUND_COLOR_KEY));
    setupButtons();
    // INITIAL comes before parseArgs so needsLoadingStart can pass; currentLoadingState is null
    // until this point.
    setLoadingState(LoadingState.INITIAL);
    // A dialog's parseArgs calls onPageShow, but getView() is still null here, so that call sets
    // isShowing without loading; the load then starts below at STARTED.
    parseArgs(v);
    setupLoadingViews();
    setupPagingIndicator();

    // A warming load wins over a normal start; otherwise loading starts here only when the page is
    // already shown, as for dialogs.
    if (isWarmingLoad) {
      setLoadingState(LoadingState.WARMING);
    } else if (isShowing && needsLoadingStart()) {
      setLoadingState(LoadingState.STARTED);
    }

    // Lets the page underneath show through while loading.
    if (QSettings.USE_TRANSPARENT_LOADING_VIEW.isEnabled()) {
      loadingView.setBackgroundColor(Color.TRANSPARENT);
    }
    return v;
  }

  private void setupPullToRefresh() {
	  // The manager keeps both the activity and this fragment.
	  pullToRefreshManager = new PullToRefreshManager((QBaseActivity) getActivity(), QWebViewFragment.this);
	  pullToRefreshManager.setupPullToRefresh();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Runs before super, unlike onSaveInstanceState and onConfigurationChanged where the editor
    // manager is also told first.
    editorManager.onActivityCreated(savedInstanceState);
    super.onActivityCreated(savedInstanceState);
  }

  public View getWebview() {
    return webviewView;
  }

  private void setupCrosswalkCookies() {
    // Crosswalk cookies are initialised once for the process, not once per fragment.
    if (!QCookies.initializedXWalk()) {
      QCookies.initXWalkCookies();
    }
  }

  public String getSubdomain() {
    return subdomain;
  }

  /**
   * Set the webview background color and store it in the app database.
   *
   * @param color The color as an ARGB integer.
   */
  public void registerBackgroundColor(int color) {
    // Does nothing for Crosswalk, before the view is inflated, or when the color is already the
    // one registered, so equal colors cost no store write.
    if (!useXWalk && webviewView != null
        && QWebView.Companion.getRegisteredBackgroundColor() != color) {
      setWebviewBackgroundColor(color);
      QKeyValueStore.setInteger(BACKGROUND_COLOR_KEY, color);
    }
  }

  private void setWebviewBackgroundColor(int color) {
    // Crosswalk views have no registered background color.
    if (!useXWalk && webviewView instanceof QWebView) {
      ((QWebView) webviewView).registerBackgroundColor(color);
    }
  }

  @Override
  public void setWebViewVisibility(int visible) {
    // Only Crosswalk views are hidden or shown here; the platform view ignores the call.
    if (webviewView != null && useXWalk) {
      webviewView.setVisibility(visible);
    }
  }

  @Override
  public View getVisibleWebviewView() {
    return webviewView;
  }

  @Override
  public QWebviewInterface getVisibleWebviewInterface() {
    return webviewInterface;
  }

  @Override
  public QWebViewFragment getCurrentlyVisibleWebViewFragment() {
    return this;
  }

  private void inflateWebview(View v) {
    // create the webview implementation in use
    if (useXWalk) {
      // The platform branch also calls unblockJS right after creation; Crosswalk does not.
      webviewView = new QXWebView(getContext());
    } else {
      webviewView = new QWebView(getContext());
      unblockJS();
    }

    // setIsModalWebview must be called before onCreateView to change the view's id.
    if (isModalWebview) {
      webviewView.setId(R.id.modal_webview);
    } else {
      webviewView.setId(R.id.webview);
    }

    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    // Places the web view between the search bar wrapper above and the rich editor controls below.
    lp.addRule(RelativeLayout.ABOVE, R.id.richeditor_fullcontrols);
    lp.addRule(RelativeLayout.BELOW, R.id.search_bar_wrapper);
    webviewView.setLayoutParams(lp);

    View placeholderView = v.findViewById(R.id.webview); // always replace webview xml here
    ViewGroup placeholderParent = (ViewGroup) placeholderView.getParent();
    // The new view takes the placeholder's index, keeping the same order among its siblings.
    int placeholderIndex = placeholderParent.indexOfChild(placeholderView);
    placeholderParent.removeView(placeholderView);
    placeholderParent.addView(webviewView, placeholderIndex);
  }

  private void initializeViewRefs(View v) {
    // convenience wrapper so calling methods don't need to handle casting
    webviewInterface = (QWebviewInterface) webviewView;
    // These lookups assume the layout inflated in onCreateView; a missing id gives null and a
    // later crash in setup.
    webviewSearchBar = (EditText) v.findViewById(R.id.search_bar);
    pagingIndicator = (LoadingIndicator) v.findViewById(R.id.paging_indicator);
    // The paging indicator is drawn in its small form.
    pagingIndicator.setIsSmall(true);
    newStoriesButton = (Button) v.findViewById(R.id.new_stories_button);

    loadingSpinnerView = (LoadingIndicator) v.findViewById(R.id.loading_progress_spinner);
    loadingView = v.findViewById(R.id.loading_view);
    prefetchLoadingIndicator = (LoadingIndicator) v.findViewById(R.id.prefetch_loading_indicator);

    errorView = v.findViewById(R.id.error_view);
    errorTitle = (TextView) v.findViewById(R.id.error_title);
    tryAgainButton = (Button) v.findViewById(R.id.try_again_button);
    errorResetInstanceButton = (Button) v.findViewById(R.id.reset_instance_button);
    loadingResetInstanceButton = (Button) v.findViewById(R.id.loading_reset_instance_button);
    consoleOutput = (TextView) v.findViewById(R.id.console_output);
  }

  private void setupButtons() {
    webviewSearchBar.addTextChangedListener(new WebViewSearchBarTextWatcher());
    newStoriesButton.setOnClickListener(new NewStoriesButtonListener());
    tryAgainButton.setOnClickListener(new TryAgainButtonListener());
    // On non-production hosts the error view offers an instance reset; on production the button
    // keeps its layout visibility.
    if (!QHost.INSTANCE.isProductionInstance()) {
      errorResetInstanceButton.setVisibility(View.VISIBLE);
      errorResetInstanceButton.setOnClickListener(new ResetInstanceButtonListener());
    }

    // The loading view's reset button gets a listener everywhere but is only made visible by the
    // dev timeout, which runs off production.
    loadingResetInstanceButton.setOnClickListener(new ResetInstanceButtonListener());
  }

  private void setupPagingIndicator() {
    // Hides the indicator when content height changes between two draws, for example 1200 then
    // 1500 on the next frame; the first draw only records the height.
    pagingIndicator.setOnDrawListener(new LoadingIndicator.OnDrawListener() {
      private int lastWebviewHeight = -1;

      @Override
      public void onDrawEvent(LoadingIndicator view) {
        int webviewHeight = webviewInterface.getContentHeight();
        // hide once the content height changes while it's shown
        if (lastWebviewHeight != -1 && webviewHeight != lastWebviewHeight) {
          view.setVisibility(View.GONE);
        }
        // The height is recorded on every draw, so only a change between two consecutive draws
        // hides it.
        lastWebviewHeight = webviewHeight;
      }
    });
  }

  public boolean isWebviewSearchBarVisible() {
    return webviewSearchBar.getVisibility() == View.VISIBLE;
  }

  /**
   * Set up web views.
   */
  private void setupWebviews() {
    // Shared by both engines: the first paint hides the loading view and stops the page-ready
    // timer.
    final QWebviewInterface.OnPaintCallback paintHandler = new QWebviewInterface.OnPaintCallback() {
      @Override
      public void onPaint() {
        // Page finished loading and painted initial page
        loadingView.setVisibility(View.GONE);
        perfLogger.stopTimer(PAGE_READY_PERF_KEY, getPerfLoggingData(), null);
      }
    };

    // Crosswalk setup: bridge, user agent, resource client, scroll listener and a frame-timing
    // paint heuristic.
    if (useXWalk) {
      final QXWebView xwebview = (QXWebView) webviewView;

      assert (bridge instanceof XJSBridge);
      // Both engines expose the bridge under the same JavaScript name, so page code is the same
      // for either.
      xwebview.addJavascriptInterface(bridge, "QuoraAndroid");

      xwebview.setUserAgentString(QRequest.userAgent());
      xwebview.setResourceClient(new QResourceClient(xwebview));
      xwebview.registerOnScrollChangedListener(new ScrollListener());
      // Crosswalk offers only per-frame callbacks here, so first paint is inferred from frame gaps
      // and load progress.
      xwebview.setPaintListener(new XWalkPaintListener() {
        private long lastPaint = -1;

        @Override
        public void onPaintFrame() {
          // For example, frames at 1000 and 1070 ms with progress 35 give a 70 ms gap above 50, so
          // the page counts as painted; the first frame only records lastPaint.
          long now = System.currentTimeMillis();
          // treat the page as painted once frames are more than 50ms apart
          // and progress has passed 20, reporting only the first time
          if (lastPaint != -1 && !paintedXWalk && now - lastPaint > 50
              && xwebview.getProgress() > 20) {
            paintedXWalk = true;
            paintHandler.onPaint();
          }
          lastPaint = now;
        }
      });

      // Remote debugging is turned on only in debug builds.
      if (QUtil.INSTANCE.isDebugBuild()) {
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);
      }

    } else {
      final QWebView webview = (QWebView) webviewView;
      // The user agent matches the app's own requests, and DOM storage is enabled for page
      // scripts.
      WebSettings webviewSettings = webview.getSettings();
      // JavaScript must be on for the bridge and for FINISHED to arm the post-network timer, which
      // checks this setting.
      webviewSettings.setJavaScriptEnabled(true);
      webviewSettings.setUserAgentString(QRequest.userAgent());
      webviewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
      webviewSettings.setDomStorageEnabled(true);

      webview.setWebChromeClient(new QWebViewChromeClient());
      webview.setWebViewClient(new QWebViewClient());
      // The scroll listener drives scroll-position callbacks and the paging indicator.
      webview.registerOnScrollChangedListener(new ScrollListener());
      // Overlay status is passed to the view as read from the arguments.
      webview.setIsOverlayView(isOverlayWebview);

      assert (bridge instanceof StandardJSBridge);
      webview.addJavascriptInterface((StandardJSBridge) bridge, "QuoraAndroid");

      // QWebView reports its first paint through this callback; READY later stops that detection.
      webview.setOnPaintCallback(paintHandler);
    }

  }

  /**
   * Must be set before onCreateView for the view id; later it also routes page actions and
   * navigation buttons to the modal.
   */
  public void setIsModalWebview(boolean isModal) {
    isModalWebview = isModal;
  }

  /**
   * Routes page actions, navigation buttons and the READY title to the activity's action view.
   */
  public void setIsActionViewWebview(boolean isActionView) {
      isActionViewWebview = isActionView;
  }

  public void disablePullToRefresh() {
	  pullToRefreshManager.disablePullToRefresh();
  }

  /**
   * Built once in setupLoadingViews and posted to loadingView so the visibility changes run on the
   * main thread.
   */
  private Runnable showLoadingRunnable;
  private Runnable hideLoadingRunnable;

  private void setupLoadingViews() {
    // Shows the loading view and restarts the spinner unless the one-shot suppression flag is set.
    showLoadingRunnable = new Runnable() {
      @Override
      public void run() {
        // A suppressed show consumes the flag, so only one show is skipped per set.
        if (!hideLoadingView) {
          loadingView.setVisibility(View.VISIBLE);
          loadingSpinnerView.restartAnimation();
        } else {
          hideLoadingView = false; // reset state to false
        }
      }
    };

    hideLoadingRunnable = new Runnable() {
      @Override
      public void run() {
        loadingView.setVisibility(View.GONE);
      }
    };

    // Runs before parseArgs reads hideLoadingIndicator, so here the flag is still its initial
    // value.
    if (!hideLoadingView) {
      loadingSpinnerView.setVisibility(View.VISIBLE);
    }
  }

  private void setupLoadingBar(LayoutInflater inflater) {
    Resources res = getResources();
    // The margin below puts the bar at the bottom edge of the action bar, plus the top tabs when
    // the parent is a SwitcherFragment.
    int actionBarHeight = res.getDimensionPixelSize(R.dimen.actionbar_height);

    if (getParentFragment() instanceof SwitcherFragment) {
      actionBarHeight += res.getDimensionPixelSize(R.dimen.top_tabs_height);
    }

    ViewGroup vg =
        (ViewGroup) getActivity().getWindow().getDecorView().getRootView();
    // Runs again on configuration change, so the earlier bar is removed from the decor view first
    // to avoid stacking two.
    if (progressBarWrapper != null && progressBarWrapper.getParent() == vg) {
      vg.removeView(progressBarWrapper);
    }

    progressBarWrapper = inflater.inflate(R.layout.horizontal_progress, null);
    loadingBar = (ProgressBar) progressBarWrapper.findViewById(R.id.loading_progress);
    ViewGroup.MarginLayoutParams params =
        new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    // The bar is added over the whole window, not inside the fragment's view.
    vg.addView(progressBarWrapper, params);

    LinearLayout.LayoutParams progressParams =
        (android.widget.LinearLayout.LayoutParams) loadingBar.getLayoutParams();
    // For example, a 63 px status bar plus a 147 px action bar minus a 6 px bar height gives a top
    // margin of 204 px.
    progressParams.topMargin =
        StatusBarUtil.INSTANCE.getStatusBarHeightFromRes(getActivity()) + actionBarHeight
            - res.getDimensionPixelSize(R.dimen.loading_bar_height);
    loadingBar.setLayoutParams(progressParams);
    loadingBar.setProgressDrawable(res.getDrawable(R.drawable.progress_drawable));
  }

  /**
   * Client cleanup function.
   */
  public void resetWebviewJS() {
    // Only the platform WebView is reset; for Crosswalk the call does nothing.
    if (!useXWalk) {
      setLoadingState(LoadingState.RESETTING);
    }
  }

  /**
   * Takes arguments, and sets up the view to have the correct url.
   */
  private void parseArgs(View v) {
    // Without arguments the fragment is simply retained; with them the URL, cached HTML and flags
    // are read.
    Bundle args = getArguments();
    if (args != null) {
      // Assigns url and clears the sanitized memo; getUrl sanitizes it when first asked.
      setUrl(url = args.getString("url"));

      // Cached HTML is passed through QKeyValueStore and removed once read, so a later fragment
      // cannot pick up the same copy.
      if (args.getBoolean("hasCachedHtml", false)) {
        html = QKeyValueStore.getString("cachedHtml");
        QKeyValueStore.remove("cachedHtml");
      }

      // Both flags default to false when absent.
      isWarmingLoad = args.getBoolean("isWarmingLoad", false);
      hideLoadingView = args.getBoolean("hideLoadingIndicator");

      isDialog = args.getBoolean("isDialog", false);
      // Dialogs get 75% of screen height and count as shown at once; only top-level, non-dialog
      // fragments are retained across configuration changes.
      if (isDialog) {
        updateHeightForDialog(v);
        onPageShow();
      } else if (getParentFragment() == null) {
        // Fragments nested in a parent fragment are not retained.
        setRetainInstance(true);
      }
      if (args.getBoolean(DISABLE_PTR_KEY, false)) {
        disablePullToRefresh();
      }
    } else {
      // Without arguments the fragment is retained.
      setRetainInstance(true);
    }
  }

  private void determineXWalkUsage() {
    // prefer the activity's intent extras, fall back to the fragment arguments
    Bundle args = getActivity().getIntent().getExtras();
    // Activity extras take precedence whenever the intent has any, even if they lack IS_EDITOR, in
    // which case isEditor stays false.
    if (args == null) {
      args = getArguments();
    }
    boolean isEditor = false;
    if (args != null) {
      isEditor = args.getBoolean(IS_EDITOR, false);
    }

    // The choice also sets the cookie override to match.
    useXWalk = QXWebView.isXWalkUsedFor(getActivity(), isEditor, isOverlayWebview);
    QCookies.setXWalkOverride(useXWalk);
  }

  private void updateHeightForDialog(View v) {
    ViewGroup.LayoutParams lp = v.getLayoutParams();
    // For example, a 1920 px tall screen gives a 1440 px dialog.
    lp.height = (int) (ScreenUtil.INSTANCE.getScreenHeight() * 0.75);
    v.setLayoutParams(lp);
  }

  private View errorView;
  private TextView consoleOutput;
  private TextView errorTitle;

  @Override
  public void onDestroyView() {
    // Undoes the broadcast registration from onCreateView and stops action logging.
    QMessageBroadcaster.INSTANCE.remove(MessageDict.Companion.getMessageFromName(BROADCAST_MESSAGE_NAME), broadcastCallback);
    clearActionLogging();
    super.onDestroyView();
  }

  @Override
  public LoadingState getLoadingState() {
    return currentLoadingState;
  }

  @Override
  public boolean needsLoadingStart() {
    // True for a fresh page or after a failed or timed-out load; with a URL or HTML present,
    // onPageShow will start or retry the load.
    boolean stateCheck =
        (currentLoadingState == LoadingState.INITIAL
            || currentLoadingState == LoadingState.LOAD_ERROR || currentLoadingState == LoadingState.POST_NETWORK_TIMEOUT);
    // For example, LOAD_ERROR with a URL set returns true, while READY or STARTED returns false
    // whatever the URL.
    return stateCheck && (getUrl() != null || html != null);
  }

  /**
   * @param state Check if this loading state means the page load was complete, either by
   *              succeeding, failing or timing out.
   * @return Whether the param state is an end state.
   */
  public static boolean isEndState(LoadingState state) {
    // These three are the only states setLoadingState leaves solely for a starting state.
    return state == LoadingState.READY || state == LoadingState.LOAD_ERROR
        || state == LoadingState.POST_NETWORK_TIMEOUT;
  }

  private JSONObject getPerfLoggingData() {
    JSONObject dataToLog = new QJSONObject();
    try {
      dataToLog.put("url", url);
      // Skipped only when windowId is the empty string, which is what a PageReady without a
      // windowId leaves.
      if (!"".equals(windowId)) {
        dataToLog.put("windowId", windowId);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return dataToLog;
  }

  /**
   * @param pos The caret position to try to set in the webview.
   */
  public void setCaretPos(int pos) {
    if (webviewInterface != null) {
      webviewInterface.setCaretPos(pos);
    }
  }

  private void loadWithHtml(String url, String savedHtml) {
    // HTML supplied locally needs no network fetch, so the bar is pushed straight to 100.
    webviewInterface.loadPage(url, savedHtml);
    // setLoadingBar ignores the call when there is no loading bar.
    setLoadingBar(100);
  }

  /**
   * similar to setUrl, but if we're not in an appropriate state to load new url, sets it when able.
   */
  public synchronized void setUrlAndLoadWhenReady(String url, String html, boolean isWarmingLoad) {
    PendingLoadData data = new PendingLoadData(isWarmingLoad, url, html);

    // Synchronized with onResetComplete: during an unfinished reset the request is parked,
    // otherwise it loads at once.
    if (currentLoadingState == LoadingState.RESETTING && !resetFinished) {
      pendingLoadData = data;
    } else {
      loadFromPendingData(data);
    }
  }

  public void setOnWarmedListener(OnWarmedListener listener) {
    // The listener is cleared after it fires once.
    onWarmedListener = listener;
  }

  public void setOnReadyListener(OnReadyListener listener) {
    onReadyListener = listener;
  }

  private void loadFromPendingData(PendingLoadData data) {
      // Sets URL and HTML before the state change, so WARMING loads the HTML and STARTED prefers
      // it over the cache or network.
      setUrl(data.url, data.html);
      // WARMING loads silently and ends at WARMED; STARTED shows the loading view and ends at
      // FINISHED and then READY.
      if (data.isWarmingLoad) {
        setLoadingState(LoadingState.WARMING);
      } else {
        setLoadingState(LoadingState.STARTED);
      }
  }

  /**
   * Starts loading the queued next fragment if it still needs loading, then forgets it.
   */
  private void prefetchNextFragmentIfNeeded() {
    // nextWebviewToLoad is held weakly; the reference is dropped only after a live fragment was
    // found.
    if (nextWebviewToLoad != null) {
      QBaseFragment nextLoad = nextWebviewToLoad.get();
      // The next fragment is started only if it still needs a load, so a page already loading or
      // loaded is left alone.
      if (nextLoad != null) {
        if (nextLoad.needsLoadingStart()) {
          nextLoad.startLoading();
        }
        nextWebviewToLoad = null;
      }
    }
  }

  /**
   * Starts a timer that displays a 'reset instance' button after a certain amount of time.
   * This button is only for non-production instances.
   */
  private void maybeStartDevTimeout() {

    // Off production only, the loading view's reset button appears if no state change happens
    // within 10 s; every transition stops the timer first.
    if (!QHost.INSTANCE.isProductionInstance()) {
      devTimeoutTimer = new HandlerTimer(new Runnable() {
        @Override
        public void run() {
          loadingResetInstanceButton.setVisibility(View.VISIBLE);
        }
      }, WEBVIEW_WAIT_TIME, false);
      devTimeoutTimer.start();
    }
  }

  private void clearDevTimeout() {
    // Called at the start of every transition, so the reset button disappears on any state change.
    loadingResetInstanceButton.setVisibility(View.GONE);
    if (devTimeoutTimer != null) {
      devTimeoutTimer.stop();
      devTimeoutTimer = null;
    }
  }

  /**
   * Called at the start of setLoadingState.  Stops the cold start and load timers that end at
   * the new state.
   *
   * @param newState The state we're switching to.
   */
  private void handleEndTiming(LoadingState newState) {
    // STARTED ends the app's cold-start timer; FINISHED and READY stop this page's own load
    // timers.
    if (newState == LoadingState.STARTED) {
      Quora.Companion.stopColdStartTimer(getPerfLoggingData());
    } else if (newState == LoadingState.FINISHED) {

      perfLogger.stopTimer(FINISHED_LOAD_PERF_KEY, getPerfLoggingData(), null);
    } else if (newState == LoadingState.READY) {
      perfLogger.stopTimer(PAGE_READY_PERF_KEY, getPerfLoggingData(), null);
    }
  }

  /**
   * Called at the start of setLoadingState, after handleEndTiming.  Starts the load timers.
   *
   * @param newState The state we're switching to.
   */
  private void handleStartTiming(LoadingState newState) {
    // The blank page is never timed; a new start resets the logger so a reload measures from
    // scratch.
    if (newState == LoadingState.STARTED && !"about:blank".equals(url)) {
      perfLogger.reset();
      perfLogger.startTimer(FINISHED_LOAD_PERF_KEY);
      perfLogger.startTimer(PAGE_READY_PERF_KEY);
    }
  }

  /*
   * Creates headers for a web request, including setting qprefetch header for preloads.
   */
  private Map<String, String> getHeaders() {
    Map<String, String> ret = QRequest.appHeaders();
    // Requests made while the page is not shown carry qprefetch=1.
    if (!isShowing) {
      ret.put("qprefetch", "1");
    }
    // The raw referer is sent here, unlike getReferer, which sanitizes it.
    if (referer != null) {
      ret.put("referer", referer);
    }

    return ret;
  }

  private void loadFromCacheEntry(JSONObject cacheEntry, Map<String, String> headers) {
    String cachedHtml = null;
    // A zero wait means the cached HTML is shown at once; a positive wait means the network load
    // races it.
    int waitForLoad = 0;
    String url = getUrl();

    try {
      // If "html" is missing the JSONException leaves cachedHtml null and the load goes to the
      // network; if only "waitForLoad" is missing the HTML loads immediately.
      cachedHtml = cacheEntry.getString("html");
      waitForLoad = cacheEntry.getInt("waitForLoad");

      // The cache entry's hideLoadingIndicator is honored only for immediate loads.
      if (waitForLoad == 0 && cacheEntry.has("hideLoadingIndicator")) {
        hideLoadingView = cacheEntry.getBoolean("hideLoadingIndicator");
      }

    } catch (JSONException e) {
      QLog.e(TAG, "Error parsing html from cache", e);
    }

    // No usable HTML in the entry, so it behaves as a cache miss.
    if (cachedHtml == null) {
      webviewInterface.loadPage(url, headers);
    } else {
      // An absent URL falls back to the host's base URL.
      if (url == null || url.isEmpty()) {
        // fall back to the base URL so relative URLs in the html resolve
        url = QHost.baseURL();
      }
      // For example, with waitForLoad 800 ms and the network page READY at 500 ms, the cached HTML
      // is never shown.
      if (waitForLoad == 0) {
        // load immediately
        loadWithHtml(url, cachedHtml);
      } else {
        // load html after delay
        final String finalUrl = url;
        final String finalHtml = cachedHtml;
        // Posted on the web view, so the delayed load runs on the main thread.
        webviewView.postDelayed(new Runnable() {
          @Override public void run() {
            // Skipped once the page has reached READY, an error or a timeout.
            if (!isEndState(currentLoadingState)) {
              loadWithHtml(finalUrl, finalHtml);
            }
          }
        }, waitForLoad);
        // load from url in parallel
        webviewInterface.loadPage(url, headers);
      }
    }
  }

  private void loadFromHtml() {
    // Same fallback as loadFromCacheEntry for an absent URL.
    String url = getUrl();
    if (url == null || url.isEmpty()) {
      // fall back to the base URL so relative URLs in the html resolve
      url = QHost.baseURL();
    }
    // loadWithHtml also sets the loading bar to 100.
    loadWithHtml(url, html);
    // Consumed, so only the first load uses the given HTML.
    html = null;
  }

  /**
   * Used by callers to tell us about what should be happening with the webviews.
   *
   * @param newState The new state this webviews should be in.
   */
  private void setLoadingState(LoadingState newState) {
    // Callers include UI handlers, the bridge (via posted runnables), timers and engine clients;
    // all of them land on the main thread before calling here.
    QLog.v(TAG, "set state to: " + newState + " for: " + getUrl());

    // Repeating the current state does nothing, so a second STARTED does not load the page twice.
    if (newState == currentLoadingState) {
      QLog.w(TAG, "Warning: set state to existing state: " + currentLoadingState);
      return;
    }

    // These three steps run before the end-state gate, so timers are touched even for a change
    // that is then ignored.
    clearDevTimeout();
    // handleEndTiming runs before handleStartTiming, so STARTED ends the cold-start timer before
    // the load timers are reset.
    handleEndTiming(newState);
    handleStartTiming(newState);

    // From an end state only a starting state is accepted; for example, a late LOAD_ERROR after
    // READY leaves the state READY and shows no error view.
    boolean comingFromEndState = isEndState(currentLoadingState);
    boolean goingToStartingState =
        (newState == LoadingState.STARTED || newState == LoadingState.INITIAL
            || newState == LoadingState.WARMING || newState == LoadingState.RESETTING);

    // from an end state, only a starting state is accepted
    if (!comingFromEndState || goingToStartingState) {
      // STARTED: clear console and editor, show loading, then load from HTML, the request cache or
      // the network, in that order.
      if (newState == LoadingState.STARTED) {

        // start a timeout for the dev app, so developers don't get stuck on broken ajax calls.
        maybeStartDevTimeout();
        // Console output from the previous page is cleared.
        consoleOutput.setText("");
        editorManager.hideEditor();

        // show loading indicator
        loadingView.post(showLoadingRunnable);

        // The sanitized URL is used for the cache lookup and the network load.
        String url = getUrl();
        // Given HTML wins over both the cache and the network.
        if (html != null && !html.isEmpty()) {
          loadFromHtml();
        } else {
          // Compares against the view's original URL, which holds the URL it loaded.
          if (url != null && url.equals(webviewInterface.getOriginalUrl())) {
            // clear the page first when loading the same url again
            webviewInterface.loadPage(CLEAR_URL);
          }

          // The qprefetch header is decided by isShowing at this moment.
          Map<String, String> headers = getHeaders();
          // A cache entry may hold HTML to show immediately or after a delay.
          JSONObject cacheEntry = QRequestCache.cacheEntryForRequestedURL(url);
          if (cacheEntry != null) {
            loadFromCacheEntry(cacheEntry, headers);
          } else {
            webviewInterface.loadPage(url, headers);
          }
        }
        // Only the platform WebView is monitored; its chrome client feeds it progress.
        if (pageLoadMonitor != null && !useXWalk) {
          pageLoadMonitor.startMonitoring();
        }
      }

      // The blank load's finish reaches onLoadFinished, which calls onResetComplete while still in
      // RESETTING.
      if (newState == LoadingState.RESETTING) {
        // Cleared so a setUrlAndLoadWhenReady during the reset is parked until the blank page
        // finishes.
        resetFinished = false;
        webviewInterface.loadPage(CLEAR_URL);
        // this state gets cleared in onResetComplete, after new url loads and fires onLoadFinished
      }

      // WARMING loads the given HTML with the loading view hidden; its finish moves the state to
      // WARMED.
      if (newState == LoadingState.WARMING) {
        consoleOutput.setText("");
        editorManager.hideEditor();
        hideLoadingView();
        loadFromHtml();
      }

      // Only a platform WebView with JavaScript enabled arms the post-network timer; READY must
      // arrive within the stored timeout (default 20000 ms) or the state becomes
      // POST_NETWORK_TIMEOUT.
      if (newState == LoadingState.FINISHED) {
        if (webviewView instanceof QWebView && ((QWebView)webviewView).getSettings().getJavaScriptEnabled()) {
          // Read at each FINISHED, so a changed stored value applies to the next load.
          int postNetworkTimeoutMs = Integer.parseInt(QKeyValueStore.getString(POST_NETWORK_TIMEOUT_MS_KEY));
          postNetworkTimer = new HandlerTimer(new Runnable() {
            @Override
            public void run() {
              setLoadingState(LoadingState.POST_NETWORK_TIMEOUT);
            }
          }, postNetworkTimeoutMs, false);
          postNetworkTimer.start();
        }
      } else if (postNetworkTimer != null) {
        // Any state other than FINISHED cancels a running post-network timer, so READY in time
        // stops the timeout.
        postNetworkTimer.stop();
        postNetworkTimer = null;
      }

      // READY: title update, delayed hide of the loading view, pageShow if shown, flush of
      // buffered messages and start of the next queued fragment.
      if (newState == LoadingState.READY) {
        // Makes the spinner visible again for later showings of the loading view.
        loadingSpinnerView.setVisibility(View.VISIBLE);

        Activity activity = getActivity();
        // Action-view pages set the action view title, except when going from WARMED to READY;
        // otherwise only a ContentActivity gets the title.
        if (isActionViewWebview && currentLoadingState != LoadingState.WARMED) {
          //don't change title if switching from warm to ready
          ((QBaseActivity) activity).setActionViewTitle(webviewInterface.getTitle());
        } else if (activity instanceof ContentActivity) {
          // for now, just update titles on ContentActivity
          activity.setTitle(webviewInterface.getTitle());
        }

        // The loading view is hidden 500 ms later, paint detection is stopped on QWebView, and
        // network logs are uploaded.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
            if (webviewView instanceof QWebView) {
              ((QWebView) webviewView).stopPaintDetection();
            }
            // Upload happens only after a page reaches READY.
            QNetworkLogger.INSTANCE.upload(pageController);
          }
        }, 500);
        // When the paint callback has already hidden the loading view, pageReadyComplete is sent
        // now.
        if (loadingView.getVisibility() == View.GONE) {
          // currentLoadingState is not yet READY here, so on API 19 and later this message and
          // pageShow go into the buffer and are flushed by the loop below in this same call.
          sendMessageToJavaScript("pageReadyComplete");
          loadingView.clearAnimation();
        }

        // if webview is currently showing, ready state in should send pageShow message
        if (isShowing) {
          // Sends pageShow to a page that became ready while shown; a page that becomes ready
          // hidden gets it later from onPageShow.
          QLog.i(TAG, "onPageShow message sent for " + getUrl());
          sendMessageToJavaScript(PAGE_SHOW_MESSAGE);
        }

        // initialize client with buffered data
        LazyStringBuilder jsString;
        // Replays buffered messages in arrival order; invokeJavaScript does not check the state,
        // so nothing is buffered again.
        while ((jsString = kitKatJavaScriptMessageBuffer.poll()) != null) {
          invokeJavaScript(jsString);
        }

        // A modal page is unblocked once it is ready.
        if (isModalWebview) {
          unblockJS();
        }

        // The queued next fragment starts loading only after this page is ready.
        prefetchNextFragmentIfNeeded();
        ZenteroManager.maybeInitializeZentero();
      } else {
        // Every state other than READY resets pull-to-refresh.
        pullToRefreshManager.resetPullToRefresh(false);
      }

      // Any state other than READY and FINISHED hides the search bar, new-stories button and
      // paging indicator and drops scroll callbacks, so callbacks from an old page cannot fire on
      // the new one.
      if (newState != LoadingState.READY && newState != LoadingState.FINISHED) {
        webviewSearchBar.setVisibility(View.GONE);
        newStoriesButton.setVisibility(View.GONE);
        pagingIndicator.setVisibility(View.GONE);

        pagingIndicatorActive = false;
        // Callbacks are cleared here on the main thread, the only thread that touches the list.
        scrollCallbacks.clear();
      }

      // Both failure states stop the timers with a failure tag, set the error title and show the
      // error view.
      if (newState == LoadingState.LOAD_ERROR || newState == LoadingState.POST_NETWORK_TIMEOUT) {
        // POST_NETWORK_TIMEOUT means the load finished but READY never came, so only the
        // page-ready timer is stopped, tagged as a timeout.
        if (newState == LoadingState.POST_NETWORK_TIMEOUT) {
          // Page finished loading, but didn't finish painting initial screen in expected time
          perfLogger.stopTimer(PAGE_READY_PERF_KEY, getPerfLoggingData(),
              "web_view_page_ready_timeout");
        } else {
          // Page failed to finish loading/painting
          perfLogger.stopTimer(PAGE_READY_PERF_KEY, getPerfLoggingData(), ERROR_PERF_KEY);
          // LOAD_ERROR stops both timers with the error tag.
          perfLogger.stopTimer(FINISHED_LOAD_PERF_KEY, getPerfLoggingData(), ERROR_PERF_KEY);
        }
        // A null code or host lookup shows the no-reception text and a timeout shows the timeout
        // text; any other code shows code and description, for example "503: Service Unavailable".
        if (lastErrorCode == null || lastErrorCode == WebViewClient.ERROR_HOST_LOOKUP) {
          errorTitle.setText(R.string.no_reception);
        } else if (lastErrorCode == WebViewClient.ERROR_TIMEOUT) {
          errorTitle.setText(R.string.timeout);
        } else {
          // For HTTP errors the code is the HTTP status passed on from onReceivedHttpError.
          errorTitle.setText(lastErrorCode + ": " + lastErrorDescription);
        }
        // The error view holds the try-again button, which calls reload.
        errorView.setVisibility(View.VISIBLE);
        // Cookies are trimmed to their limits whenever a load fails or times out.
        QCookies.INSTANCE.deleteCookiesToEnforceLimits();
      } else {
        // Every non-failure state that passes the gate hides the error view.
        errorView.setVisibility(View.GONE);
      }
      QLog.d(TAG, ("changed state from " + currentLoadingState + " to " + newState + " for "
          + getUrl()));
      // Assigned only after all side effects, so every check above that reads currentLoadingState
      // sees the previous state.
      currentLoadingState = newState;

      // Each listener fires at most once and is cleared after it runs.
      if (newState == LoadingState.WARMED && onWarmedListener != null) {
        onWarmedListener.onWarmed();
        onWarmedListener = null;
      }
      if (newState == LoadingState.READY && onReadyListener != null) {
        onReadyListener.onReady();
        onReadyListener = null;
      }
    }
  }

  @Override
  public void scrollToTop() {
    if (webviewInterface != null) {
      // Does nothing before the view exists or after the delayed teardown has cleared the
      // interface.
      webviewInterface.scrollTo(0, 0);
    }
  }

  public String getUrl() {

    // A null URL stays null and is never sanitized.
    if (url == null) {
      return null;
    }
    // Sanitized once and cached until the next setUrl.
    return sanitizedUrl != null ? sanitizedUrl : (sanitizedUrl = QHost.INSTANCE
        .sanitizeUrlForWebView(url));
  }

  public void setUrl(String newUrl) {
    // Does not start a load; callers move the state to STARTED or WARMING for that.
    url = newUrl;
    // Forces the next getUrl to sanitize the new URL.
    sanitizedUrl = null;
  }

  /**
   * Set the current URL and the initial HTML to be loaded.
   *
   * @param newUrl      The URL to be loaded.  Goes into the URL bar.
   * @param initialHtml The HTML to be loaded initially in place of the URL.
   */
  public void setUrl(String newUrl, String initialHtml) {
    setUrl(newUrl);
    // A null initialHtml clears any HTML left over from an earlier call.
    html = initialHtml;
  }

  public String getReferer() {
    // Sanitized on every call; not cached like getUrl.
    return referer == null ? null : QHost.INSTANCE.sanitizeUrlForWebView(referer);
  }

  public void setReferer(String newReferer) {
    referer = newReferer;
  }

  @Override
  public void startLoading() {
    // Ignored when already STARTED; accepted even from an end state, since STARTED is a starting
    // state.
    setLoadingState(LoadingState.STARTED);
  }


  /**
   * Used to make the search bar visible.
   *
   * @param hint    Text to display on the search bar initally.
   * @param focused Whether the searchbar should be focused after it's shown.
   */
  public void showWebviewSearchBar(final String hint, final boolean focused) {
    // Posted to the main looper because bridge calls that reach this may come from another thread.
    Runnable r = new Runnable() {
      @Override
      public void run() {
        webviewSearchBar.setHint(hint);
        webviewSearchBar.setVisibility(View.VISIBLE);
        if (focused) {
          webviewSearchBar.requestFocus();
        }
      }
    };
    // The hint and focus are applied on the next main-loop pass, not within this call.
    new Handler(Looper.getMainLooper()).post(r);
  }

  public QWebviewInterface getWebviewInterface() {
    return webviewInterface;
  }

  /**
   * Reset the loading stuff in preparation to reload.
   */
  public void reload() {
    // Restarts the wait measured by onPageHide.
    pageLoadWaitStartTime = System.currentTimeMillis();
    loadingView.setVisibility(View.VISIBLE);
    if (loadingBar != null) {
      loadingBar.setVisibility(View.VISIBLE);
      loadingBar.setProgress(0);
      // -20 makes the first progress update animate: even 5, the lowest shown, is 25 points above
      // it, past the 10-point threshold in setLoadingBar.
      lastTargetProgress = -20;
      loadingBar.setAlpha(1.0f);
    }
    // The cache entry is removed so the reload fetches from the network.
    QRequestCache.removeURLFromCache(getUrl());
    // If the state is already STARTED this call does nothing, so the reload only resets the views
    // and cache.
    setLoadingState(LoadingState.STARTED);
    // Hidden on the main thread, since the prefetching indicator may have been shown from a bridge
    // call.
    hidePrefetchingIndicator();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Positions registered in dp no longer match the new layout, so callbacks are dropped.
    scrollCallbacks.clear();
    // Sent straight away when READY, otherwise buffered on API 19 and later.
    sendMessageToJavaScript("willRotate");

    // The bar is rebuilt because the action-bar height can differ in the new configuration.
    if (QSettings.IS_NEW_LOADING_STYLE.isEnabled() && ((QBaseActivity) getActivity()).isActionBarShowing()) {
      setupLoadingBar((LayoutInflater) getActivity().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE));
    }

    FragmentActivity a = getActivity();
    // Action-bar buttons are rebuilt only while the page is shown.
    if (isShowing && a != null) {
      onActionMenuShown();
    }
    if (isDialog) {
      // Dialogs recompute 75% of the new screen height.
      updateHeightForDialog(getView());
    }

    // Called after the fragment's own updates.
    editorManager.onConfigurationChanged(newConfig);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    editorManager.onSaveInstanceState(savedInstanceState);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onPageShow() {
    QLog.i(TAG, "onPageShow called for " + getUrl());
    QNetworkLogger.INSTANCE.notifyPageShow(getUrl());
    // Restarts the wait that onPageHide reports.
    pageLoadWaitStartTime = System.currentTimeMillis();
    isShowing = true;
    onActionMenuShown();
    // Starts a pending or failed load once the view exists; during onCreateView getView() is still
    // null, so that start is left to onCreateView.
    if (getView() != null && needsLoadingStart()) {
      setLoadingState(LoadingState.STARTED);
    }
    // A page that loaded while hidden learns it is shown now; one started just above is still
    // STARTED and gets pageShow on READY instead.
    if (currentLoadingState == LoadingState.READY) {
      sendMessageToJavaScript(PAGE_SHOW_MESSAGE);
    }
    if (webviewView != null && loadingBar != null) {
      // Shows the engine's current progress: 0 is shown as 5, below 100 sets the bar directly, and
      // 100 fades it out.
      int curProgress = webviewInterface.getProgress();
      if (curProgress != 100) {
        // A just-started load reports 0, which the bar never shows.
        if (curProgress == 0) {
          curProgress = 5;
        }
        loadingBar.setVisibility(View.VISIBLE);
        // Records the shown value so smaller steps do not animate until progress moves more than
        // 10 beyond it.
        lastTargetProgress = curProgress;
        loadingBar.setProgress(curProgress);
      } else {
        // A finished page fades out any bar left visible.
        fadeLoadingBar();
      }
    }

    // Action logging times the span between show and hide.
    viewWillBeginActionLogging();
  }

  @Override
  public void onPageHide() {
    QLog.i(TAG, "onPageHide called for " + getUrl());
    // Reports whether the page had reached READY and how long since it was shown or reloaded.
    QNetworkLogger.INSTANCE.notifyPageHide(getUrl(), getLoadingState() == LoadingState.READY,
        System.currentTimeMillis() - pageLoadWaitStartTime);
    isShowing = false;
    if (loadingBar != null) {
      loadingBar.setVisibility(View.GONE);
    }
    // Sent straight away when READY, otherwise buffered on API 19 and later.
    sendMessageToJavaScript("pageHide");
    viewWillEndActionLogging();
  }

  /**
   * update page-action buttons based on received api
   */
  public void setPageAction(JSONObject opts) {
    QLog.i(TAG, opts.toString());
    pageActionOptions = opts;
    QBaseActivity a = (QBaseActivity) getActivity();
    if (a != null) {
      // Modal pages set the modal's page action, action-view pages the action view's; others pass
      // the fragment tag for the activity's own bar.
      if (isModalWebview) {
        // if is modal webview - set pageaction on the modal
        a.setModalPageAction(pageActionOptions, this);
      } else if (isActionViewWebview) {
        // The action view receives only the options, without the fragment.
        a.setActionViewPageAction(pageActionOptions);
      } else {
        a.setPageAction(pageActionOptions, getTag(), this);
      }
    }
  }

  /**
   * Clears the stored page action and navigation button options.
   */
  public void clearPageActionAndNavigation() {
    // Fresh empty objects, so onActionMenuShown adds no navigation or page-action buttons until
    // the page sends new ones.
    navigationButtonOptions = new JSONObject();
    pageActionOptions = new JSONObject();
  }

  public void setNavigationButton(JSONObject opts) {
    QLog.v(TAG, opts.toString());
    navigationButtonOptions = opts;
    // While hidden the options are only stored; onPageShow applies them.
    if (isShowing) {
      onActionMenuShown();
    }
  }

  /**
   * Makes action buttons for the page in the action bar based on this webview's received page
   * options. Called whenever the page is shown or its options or configuration change.
   */
  public void onActionMenuShown() {
    QBaseActivity a = (QBaseActivity) getActivity();
    if (a != null) {
      // Navigation options take precedence; modal and action-view pages return early and skip the
      // feed picker update below.
      if (navigationButtonOptions.length() != 0) {
        QOnClickListener closeButtonListener = new QOnClickListener() {
          @Override
          public void onClick(View v) {
            sendMessageToJavaScript(DECIDE_CLOSE_MESSAGE);
          }
        };
        // The close listener sends DECIDE_CLOSE_MESSAGE to the page, which decides what closing
        // means.
        if (isModalWebview) {
          a.setModalNavigationButtons(navigationButtonOptions, closeButtonListener);
          return;
        } else if (isActionViewWebview) {
          a.setActionViewNavigationButtons(navigationButtonOptions, closeButtonListener);
          return;
        } else {
          a.setNavigationButtons(navigationButtonOptions, closeButtonListener);
        }
      } else if (pageActionOptions.length() != 0 && a instanceof QuoraActivity) {
        // Page-action options are re-applied only when there are no navigation options and the
        // activity is of the subclass checked here.
        setPageAction(pageActionOptions);
      }

      // update action bar's title based on feed spaces's name
      String buttonTitle = navigationButtonOptions.optString("text");
      // badgeValue defaults to 0 when absent.
      int badgeValue = navigationButtonOptions.optInt("badgeValue", 0);
      // The feed picker is updated only for non-close navigation text on that same activity
      // subclass.
      if (buttonTitle.length() > 0 && !navigationButtonOptions.optBoolean("useAsCloseButton")
          && a instanceof QuoraActivity) {
        QuoraActivity quoraActivity = (QuoraActivity) a;
        // Removes every occurrence of the escaped character, then trims surrounding whitespace.
        buttonTitle = buttonTitle.replace("\u25be", "").trim();
        quoraActivity.setFeedPicker(buttonTitle, badgeValue);
      }
    }
  }

  /**
   * Alerts the webview that it can close as the user hit back.
   */
  public void alertJSClose() {
    sendMessageToJavaScript(INFORM_CLOSE_MESSAGE);
  }

  public boolean informClose() {
    // The editor manager gets the first chance to consume the back press.
    boolean ret = editorManager.interceptBack();
    if (!ret) {
      alertJSClose();
    }
    // true means the editor consumed it and the page was not told.
    return ret;
  }

  private class ResetInstanceButtonListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Shown on non-production hosts only, from the error or loading view.
      QHost.INSTANCE.resetInstance(getActivity());
    }
  }

  private class TryAgainButtonListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      reload();
    }
  }

  private class NewStoriesButtonListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      sendMessageToJavaScript("newStoriesButtonTapped");
    }
  }

  private class ScrollListener implements QWebviewInterface.OnScrollChangedListener {
    @Override
    public void onScrollChanged(int leftPx, final int topPx, int oldl, int oldt) {
      // Stored so updatePagingIndicator can run from a bridge message with the latest scroll
      // offset.
      lastTopPx = topPx;

      // Display density converts the callbacks' dp bounds and the content height to pixels.
      DisplayMetrics displayMetrics = Quora.context.getResources().getDisplayMetrics();
      // Bottom of the visible area in pixels; topPx is the current scroll offset.
      float bottomPx = webviewInterface.getHeight() + topPx;

      // See if any scroll position callbacks need to be invoked; each fires once.
      Iterator<ScrollPositionCallback> iterator = scrollCallbacks.iterator();

      // For example, at density 2 a callback with triggerTop 500 dp starts at 1000 px; an 800 px
      // view scrolled to 300 px ends at 1100 px, so the ranges overlap and it fires.
      while (iterator.hasNext()) {
        ScrollPositionCallback callback = iterator.next();
        // Triggers are in dp, stored as read from the page.
        float triggerTopPx = callback.triggerTop * displayMetrics.density;
        float triggerBottomPx = callback.triggerBottom * displayMetrics.density;

        // Fires when the trigger band and the visible area overlap, not only when it enters fully.
        if (triggerTopPx < bottomPx && topPx < triggerBottomPx) {
          invokeJavaScriptCallback(callback.callbackId);
          // Removed after firing, so each callback fires at most once.
          iterator.remove();
        }
      }

      // The paging indicator is updated only while the page is shown and the loading view is gone.
      if (isShowing && loadingView.getVisibility() == View.GONE) {
        updatePagingIndicator(topPx);
      }
    }
  }

  // webviewSearchBar Listener
  private class WebViewSearchBarTextWatcher implements TextWatcher {

    @Override
    public void afterTextChanged(Editable s) {
      JSONObject data = new JSONObject();
      try {
        // Sent on every edit, including the clear from clearWebViewSearchBar.
        data.put("query", s);
        // Sent straight away when READY, otherwise buffered on API 19 and later.
        sendMessageToJavaScript("searchQueryChanged", data);
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
  }

  private class QWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
      // Only loads the view starts itself reach here; loads started through loadPage do not call
      // it.
      QLog.i(TAG, "loading without openURL (most likely a redirect) " + url);
      // A page outside the site's domain opens outside the app, away from the page's bridge.
      if (!QHost.INSTANCE.isInQuoraDomain(url)) {
        // If no intent is found the link is swallowed: true is still returned and nothing opens.
        Intent intent = ExternalUrlIntentUtil.INSTANCE.getIntentForLaunchingExternalUrl(getActivity(), url);
        if (intent != null) {
          startActivity(intent);
        }
        // true stops the web view from loading the URL.
        return true;
      }
      // Same-domain URLs keep loading in this view.
      return false; // keep loading in webview
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Platform load finishes feed the same state handler as Crosswalk's.
      onLoadFinished(view, url);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
        WebResourceResponse errorResponse) {
      // Only main-frame responses, whose URL equals the view's, become load errors; subresource
      // errors are only logged.
      if (SDKVersionUtil.hasLollipop()) {
        QLog.w(TAG, "Http error: " + request.getUrl() + " code: " + errorResponse.getStatusCode());
        Uri uri = request.getUrl();
        // The status code and reason phrase take the error code and description slots of the older
        // callback.
        if (uri != null && uri.toString().equals(view.getUrl())) {
          onReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), uri
              .toString());
        }
      }
    }

    @Override
    public void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError error) {
      // On API 23 and later super forwards main-frame errors to the four-argument overload below.
      if (SDKVersionUtil.hasM()) {
        QLog.w(TAG, "Error: " + request.getUrl() + " code: " + error.getErrorCode());
        // Without this call newer API levels would not reach the overload that sets LOAD_ERROR.
        super.onReceivedError(webview, request, error);
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Errors count only while the loading view is visible; once it is hidden they are only
      // logged.
      super.onReceivedError(view, errorCode, description, failingUrl);
      // The stored code, description and URL are what the LOAD_ERROR branch shows.
      if (loadingView.getVisibility() == View.VISIBLE) {
        lastErrorCode = errorCode;
        lastErrorDescription = description;
        lastErrorUrl = failingUrl;
        // Ignored by setLoadingState if the page is already in an end state.
        setLoadingState(LoadingState.LOAD_ERROR);
      }
      QLog.e(TAG, "Load error: " + lastErrorCode + "description: " + lastErrorDescription
          + " url: " + lastErrorUrl);
    }
  }

  private class QWebViewChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int progress) {
      // Only the platform engine feeds the monitor; Crosswalk progress goes through
      // QResourceClient.
      if (pageLoadMonitor != null && !useXWalk) {
        pageLoadMonitor.updateProgress(progress);
      }
      // The bar follows progress only while shown; onPageShow catches it up later.
      if (isShowing) {
        setLoadingBar(progress);
      }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
      // Lines are added while under 300 characters or while the console is shown; otherwise later
      // messages are dropped.
      if (consoleOutput.length() < 300 || consoleOutput.getVisibility() == View.VISIBLE) {
        consoleOutput.append(cm.message() + "\n");
        int textViewHeight = consoleOutput.getHeight();
        int textHeight = consoleOutput.getLineCount() * consoleOutput.getLineHeight();
        // For example, 20 lines of 40 px in a 600 px view scroll by 200 px so the newest line is
        // visible.
        if (textViewHeight < textHeight) {
          consoleOutput.setScrollY(textHeight - textViewHeight);
        } else {
          consoleOutput.setScrollY(0);
        }
      }
      // Returning true marks the message as handled by the app.
      return true;
    }
  }

  public class StandardJSBridge extends JSBridge {
    public StandardJSBridge(QWebViewFragment frag) {
      // Both bridges report through pageController and forward each call to this fragment.
      super(frag.pageController);
    }

    @JavascriptInterface
    @Override
    public void sendMessage(String body) {
      QWebViewFragment.this.sendMessage(body);
    }

    @JavascriptInterface
    @Override
    public void sendMessage(String msgName, String data1, String data2) {
      QWebViewFragment.this.sendMessage(msgName, data1, data2);
    }

    @JavascriptInterface
    @Override
    public boolean usesEvalBuffer() {
      return QWebViewFragment.this.usesEvalBuffer();
    }

    /**
     * Blocks the calling JavaScript thread while a stall on the next JS call is pending.
     */
    @JavascriptInterface
    public void blockUntilModalDismissed() {
      // Only the platform bridge offers this call, matching maybeJsStall, which stalls only
      // platform views.
      maybeJsStall();
    }

    @JavascriptInterface
    @Override
    public String getClipboardData() {
      return ClipboardUtil.INSTANCE.getClipboardData(QWebViewFragment.this.getActivity());
    }

    /**
     * Lets the page drain Java-to-JavaScript strings when invokeJavaScript buffers instead of
     * evaluating.
     */
    @JavascriptInterface
    public String popEvalBuffer() {
      return QWebViewFragment.this.popEvalBuffer();
    }
  }

  public class XJSBridge extends JSBridge {

    public XJSBridge(QWebViewFragment frag) {
      // Carries the Crosswalk annotation on every method, since that engine reads its own
      // annotation.
      super(frag.pageController);
    }

    @org.xwalk.core.JavascriptInterface
    @Override
    public void sendMessage(String body) {
      QWebViewFragment.this.sendMessage(body);
    }

    @org.xwalk.core.JavascriptInterface
    @Override
    public void sendMessage(String msgName, String data1, String data2) {
      QWebViewFragment.this.sendMessage(msgName, data1, data2);
    }

    @org.xwalk.core.JavascriptInterface
    @Override
    public boolean usesEvalBuffer() {
      return QWebViewFragment.this.usesEvalBuffer();
    }

    @org.xwalk.core.JavascriptInterface
    @Override
    public String getClipboardData() {
      return ClipboardUtil.INSTANCE.getClipboardData(QWebViewFragment.this.getActivity());
    }

    @org.xwalk.core.JavascriptInterface
    public String popEvalBuffer() {
      return QWebViewFragment.this.popEvalBuffer();
    }

  }

  private class ScrollPositionCallback {
    /**
     * Both bounds are converted to pixels with display density by the scroll listener.
     */
    public float triggerTop; // in dp
    public float triggerBottom; // in dp
    public String callbackId;
  }

  private void sendMessage(final String messageName, final String data1, final String data2) {
    // Every bridge message first waits out any requested stall.
    maybeJsStall();

    // Names here are matched case-insensitively; unknown names are logged and dropped.
    if ("showModalWithHtml".equalsIgnoreCase(messageName)) {
      final String body = data1;
      final String url = data2;
      final QBaseActivity a = (QBaseActivity) getActivity();

      // Shows a modal when overlays are ready and none is shown; otherwise a page with no modal,
      // or the modal page itself, opens the URL; a non-modal page behind a shown modal drops the
      // message.
      if (a.hasInitializeOverlays() && !a.isModalShown()) {

        a.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            a.showModalWithBodyHtml(body, url);
          }
        });
      } else if (!a.isModalShown() || isModalWebview) {
        // show in webview if modal already being shown and we're on the modal
        try {
          // Builds {"messageName":"openURL","data":{"url":...}} and feeds it to
          // sendMessage(String), which sends it to handleWithActivity's openURL handler.
          JSONObject openData = new JSONObject();
          openData.put("messageName", "openURL");
          JSONObject data = new JSONObject();
          data.put("url", url);
          openData.put("data", data);

          // Passes through maybeJsStall a second time; a stall already waited out has cleared its
          // flag.
          sendMessage(openData.toString());
        } catch (JSONException e) {
          QLog.e(TAG, "Error making message for modal fallback", e);
        }
      }
    } else if ("webnodeServerCall".equalsIgnoreCase(messageName)) {
      // The URL is taken now; with no URL the call is dropped.
      final String url = getUrl();
      if (url != null) {
        // Parsing and the network call run off the calling thread; a JSON error is only logged.
        AsyncTask.execute(new Runnable() {
          @Override
          public void run() {
            try {
              QJSONObject data = new QJSONObject(data1);
              // The controller is held weakly so the call does not keep the page alive.
              QNetworkCalls.webnodeServerCall(data, url, new WeakReference<>(
                  pageController));
            } catch (JSONException e) {
              QLog.e(TAG, "JSON error making webnode servercall", e);
            }
          }
        });
      }
    } else if ("updateNextPageIndicator".equalsIgnoreCase(messageName)) {
      // Only "true" in any case parses as true; any other value turns the indicator off.
      pagingIndicatorActive = Boolean.parseBoolean(data1);
      Runnable r = new Runnable() {
        @Override
        public void run() {
          // Uses the last scroll offset seen, -1 before any scroll.
          updatePagingIndicator(lastTopPx);
        }
      };

      // Posted because the layout change must happen on the main thread.
      new Handler(Looper.getMainLooper()).post(r);
    } else if ("pingResponse".equals(messageName)) {
      // A non-numeric value makes parseInt throw, which nothing here catches.
      QClientPerformanceLogger.getInstance().onJSPingComplete(Integer.parseInt(data1));
    } else {
      // Unknown names are logged and dropped.
      QLog.w(TAG, "Unhandled String message: " + messageName);
    }
  }

  public void sendMessage(String body) {
    maybeJsStall();

    try {
      QJSONObject parsed = new QJSONObject(body);
      // Colons are removed from the name, so "Page:Ready" is matched as "PageReady".
      final String messageName = parsed.optString("messageName").replaceAll(":", "");
      final QJSONObject given = parsed.optQJSONObject("data");
      // A message without data gets an empty object, so opt lookups return defaults and get
      // lookups throw JSONException, caught at the end.
      final QJSONObject data = given != null ? given : new QJSONObject();

      if ("PageReady".equalsIgnoreCase(messageName)) {
        // Names below are checked in order; unmatched ones go to handleWithActivity, then the
        // editor manager, then the broadcaster.
        windowId = data.optString("windowId");
        subdomain = data.optString("subdomain");

        // Must run on UI thread or app crashes.
        Runnable r = new Runnable() {
          @Override
          public void run() {
            // to avoid setting ready state on pages waiting for content to refresh
            if (currentLoadingState != LoadingState.RESETTING && currentLoadingState != LoadingState.WARMING) {
              // Checked when the runnable runs, not when PageReady arrives, so a reset or warm-up
              // begun in between keeps its state.
              setLoadingState(LoadingState.READY);
            }
          }
        };

        Activity a = getActivity();
        if (a != null) {
          // LookupActivity is notified on the calling thread, before the READY transition runs.
          if (a instanceof LookupActivity) {
            final LookupActivity activity = (LookupActivity) a;
            activity.onPageReady();
          }

          // Without an activity the page never becomes READY from this message.
          a.runOnUiThread(r);
        }
      } else if ("registerScrollPositionCallback".equalsIgnoreCase(messageName)) {
        // The callback is added on the main thread.
        registerScrollPositionCallback(data);
      } else if ("showSearchInput".equalsIgnoreCase(messageName)) {
        // searchPlaceholderText is required; searchFocus defaults to false.
        String hint = data.getString("searchPlaceholderText");
        boolean focused = data.optBoolean("searchFocus");
        showWebviewSearchBar(hint, focused);
      } else if ("clearWebViewSearchBar".equalsIgnoreCase(messageName)) {
        Runnable r = new Runnable() {
          @Override
          public void run() {
            webviewSearchBar.setText("");
          }
        };
        new Handler(Looper.getMainLooper()).post(r);
      } else if ("updateNewStoriesButton".equalsIgnoreCase(messageName)) {
        if (isAdded()) {
          final boolean visible = data.getBoolean("visible");
          // Only for added fragments; the text falls back to the app's new-stories string.
          final String text =
              data.optString("text", Quora.context.getString(R.string.new_stories));

          Runnable r = new Runnable() {
            @Override
            public void run() {
              newStoriesButton.setText(text);
              int state = visible ? View.VISIBLE : View.GONE;
              newStoriesButton.setVisibility(state);
            }
          };

          // visible is required; its absence throws before anything is posted.
          new Handler(Looper.getMainLooper()).post(r);
        }
      } else if ("showKeyboard".equalsIgnoreCase(messageName)) {
        Activity a = getActivity();
        if (a != null) {
          // The keyboard is requested for the web view itself.
          KeyboardUtil.INSTANCE.showKeyboard(webviewView, a);
        }
      } else if ("showLoadingView".equalsIgnoreCase(messageName)) {
        // Subject to the one-shot hideLoadingView suppression.
        loadingView.post(showLoadingRunnable);
      } else if ("hideLoadingView".equalsIgnoreCase(messageName)) {
        loadingView.post(hideLoadingRunnable);
      } else if ("updatePrefetchingIndicator".equalsIgnoreCase(messageName)) {
        // position is required only when showing and is in dp.
        if (data.getBoolean("visible")) {
          int position = data.getInt("position");
          showPrefetchingIndicator(position);
        } else {
          hidePrefetchingIndicator();
        }
      } else if (messageName.startsWith("QLocalStorage")) {
        // QLocalStorage handling for Quora-API
        JSONObject ret = new JSONObject();
        // Starts as failure, so an unknown QLocalStorage name replies with success false.
        ret.put("success", false);

        // Read-only calls return their values next to success; removeItem, setItem and clear
        // return only success.
        if ("QLocalStorageGetItem".equalsIgnoreCase(messageName)) {
          ret.put("success", true);
          ret.put("value", QLocalStorage.getItem(data.getString("key")));
        } else if ("QLocalStorageItems".equalsIgnoreCase(messageName)) {
          ret.put("success", true);
          ret.put("items", QLocalStorage.items());
        } else if ("QLocalStorageLength".equalsIgnoreCase(messageName)) {
          ret.put("success", true);
          ret.put("length", QLocalStorage.length());
        } else if ("QLocalStorageAllKeys".equalsIgnoreCase(messageName)) {
          ret.put("success", true);
          ret.put("keys", QLocalStorage.allKeys());
        } else if ("QLocalStorageRemoveItem".equalsIgnoreCase(messageName)) {
          QLocalStorage.removeItem(data.getString("key"));

          ret.put("success", true);
        } else if ("QLocalStorageSetItem".equalsIgnoreCase(messageName)) {
          // The value is stored as whatever JSON type it had, without a string conversion.
          QLocalStorage.setItem(data.getString("key"), data.get("value"));
          ret.put("success", true);
        } else if ("QLocalStorageClear".equalsIgnoreCase(messageName)) {
          QLocalStorage.clear();
          ret.put("success", true);
        }

        // Built once and sent only if the page asked for a reply.
        final LazyStringBuilder retStr = new LazyStringBuilder();
        retStr.append(ret.toString());

        // The reply goes through invokeJavaScriptCallback, which drops it unless READY.
        if (data.has("callbackId")) {
          final String callbackId = data.getString("callbackId");
          Runnable r = new Runnable() {
            @Override
            public void run() {
              invokeJavaScriptCallback(callbackId, retStr);
            }
          };

          // Posted to the main thread, where JavaScript is evaluated.
          new Handler(Looper.getMainLooper()).post(r);
        }
      } else if ("setServerTime".equalsIgnoreCase(messageName)) {
        // serverTime is required and read as an int.
        perfLogger.setServerTime(data.getInt("serverTime"));
      } else if ("setNativeConsoleLogVisibility".equals(messageName)) {
        // A missing visible hides the console.
        final boolean visible = data.optBoolean("visible");
        // Run on the UI thread since both views change.
        getActivity().runOnUiThread(new Runnable() {
          public void run() {
            consoleOutput.setVisibility(visible ? View.VISIBLE : View.GONE);
            errorView.setBackgroundColor(visible ? Color.TRANSPARENT : Color.WHITE);
          }
        });
      } else if ("setSwipeEnabled".equals(messageName)) {
        QBaseActivity a = (QBaseActivity) getActivity();
        // Only the one activity subclass checked here supports it; other activities ignore the
        // message.
        if (a != null && a instanceof QuoraActivity) {
          // Defaults to enabled when the flag is absent.
          Boolean enabled = data.optBoolean("enabled", true);
          ((QuoraActivity) a).setSwipeEnabled(enabled);
        } // QuoraActivity only
      } else if (handleWithActivity(messageName, data)) {
        // The first generation's own screens and managers took it.
      } else if (!editorManager.handleJSMessage(messageName, data)) {
          // if no core handlers, pass to broadcaster
          QMessageBroadcaster.handle(MessageDict.Companion.getMessageFromName(messageName), data, pageController);
      }
    } catch (JSONException e) {
      // Any required field missing from a message ends handling here, with only a log line.
      QLog.e(TAG, "JSONException while handling: " + body, e);
    }
  }

  /**
   * Hands a page message that the first generation serves itself to this page or its screen, on
   * the main thread. Returns false for the others, which go on to the broadcaster.
   */
  private boolean handleWithActivity(final String messageName, final JSONObject data) {
    // Returns false without an activity, so the message goes on to the editor manager and
    // broadcaster.
    final QBaseActivity a = (QBaseActivity) getActivity();
    // Each accepted message is posted to the main thread rather than run on the caller's thread.
    if (a == null) {
      return false;
    }
    Runnable r;
    // Names here are matched exactly, unlike the case-insensitive checks in sendMessage.
    if ("setPageAction".equals(messageName)) {
      r = () -> setPageAction(data);
    } else if ("setNavigationButton".equals(messageName)) {
      r = () -> setNavigationButton(data);
    } else if ("dismiss".equals(messageName)) {
      r = a::dismiss;
    } else if ("showActionView".equals(messageName)) {
      r = () -> a.showActionView(data);
    } else if ("setModalHeadHTML".equals(messageName)) {
      String head = data.optString("html");
      // An empty head is taken as handled and does nothing.
      if (head.isEmpty()) {
        return true;
      }
      r = () -> a.setupModalWithHead(head);
    } else if ("showActionSheet".equals(messageName)) {
      r = () -> a.showActionSheet(data, this);
    } else if ("showAskToolbar".equals(messageName) && a instanceof LookupActivity) {
      // For any activity other than LookupActivity, showAskToolbar returns false and falls
      // through.
      r = () -> ((LookupActivity) a).showAskToolbar(data);
    } else if ("openURL".equals(messageName)) {
      // An absent url becomes an empty string.
      String url = data.optString("url");
      r = () -> {
        // The action view gets first refusal; otherwise a new ActionBarContentActivity opens the
        // URL.
        if (!a.maybeLoadWithActionView(url)) {
          a.startActivity(new Intent(a, ActionBarContentActivity.class).putExtra("url", url));
        }
      };
    } else {
      // false sends the message on to the editor manager and then the broadcaster.
      return false;
    }
    // As the main version's pages post their messages: one that fails is logged, not fatal.
    new QHandler(TAG, Looper.getMainLooper()).post(r);
    // true means the message was accepted, not that the posted runnable succeeded.
    return true;
  }

  /*
   * Blocks the calling JavaScript thread until jsLock is notified, if a stall was requested
   * for the next JS call on a standard webview.
   */
    private void maybeJsStall() {
        // lockOnNextJS and jsLock belong to the base class; only platform views stall, and the
        // flag is checked again under the lock.
        if (lockOnNextJS && webviewView instanceof QWebView) {
            synchronized (jsLock) {
                // Re-checked under the lock so two threads that both saw true before locking do
                // not both wait.
                if (lockOnNextJS) {
                    try {
                        // Waits until another thread notifies jsLock.
                        jsLock.wait();
                    } catch (InterruptedException e) {
                        QLog.e(TAG, "stalling interrupted!", e);
                    }
                    // Cleared after waking, even after an interrupt, so only one JavaScript call
                    // stalls per request.
                    lockOnNextJS = false;
                }
            }
        }
    }

  private boolean usesEvalBuffer() {
    // Before API 19 Java-to-JavaScript calls go through evalBuffer, since invokeJavaScript has no
    // evaluateJavascript there.
    return !SDKVersionUtil.hasKitKat();
  }

  /**
   * function used by app to execute a JS function
   */
  public void callJsFromModule(boolean withFormattedArgs,
      String module, String fn, String... args) {
    // With withFormattedArgs false each argument is passed through formatJsString; with true the
    // arguments are used as raw JavaScript.
    ArrayList<String> collection = new ArrayList<String>();
    for (int i = 0; i < args.length; i++) {
      if (!withFormattedArgs) {
        collection.add(QUtil.INSTANCE.formatJsString(args[i])); // convert to string
      } else {
        collection.add(args[i]);
      }
    }

    // For example, module "m", function "f" and raw arguments "1" and "true" give
    // require('m').f(1,true).
    LazyStringBuilder command = new LazyStringBuilder();
    command.append("require('", module, "').");
    command.append(fn);
    command.append("(");
    command.append(TextUtils.join(",", collection));
    command.append(")");

    // Subject to invokeJavaScript's version-based buffering.
    invokeJavaScript(command);
  }

  private String popEvalBuffer() {
    // Returns "" when nothing is queued.
    if (evalBuffer != null) {
      String s = evalBuffer.poll();
      if (s != null) {
        // The editor is told when this pop empties the queue.
        if (evalBuffer.isEmpty()) {
          editorManager.onJSQueueEmpty();
        }
        return s;
      } else {
        // A pop on an already empty queue also tells the editor, so repeated polling notifies it
        // each time.
        editorManager.onJSQueueEmpty();
      }
    }
    return "";
  }

  public void showLoadingView() {
    // Both posts go through loadingView, so they run on the main thread in order.
    loadingView.post(showLoadingRunnable);
  }

  public void hideLoadingView() {
    loadingView.post(hideLoadingRunnable);
  }


  public void hidePrefetchingIndicator() {
    Activity activity = getActivity();
    if (activity != null) {
      // The hide runs on the UI thread and is skipped when detached.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          prefetchLoadingIndicator.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * @param position The location where to anchor this on the screen, in dp.
   */
  public void showPrefetchingIndicator(final int position) {
    Activity activity = getActivity();
    if (activity != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          prefetchLoadingIndicator.setVisibility(View.VISIBLE);
          RelativeLayout.LayoutParams params =
              (RelativeLayout.LayoutParams) prefetchLoadingIndicator.getLayoutParams();
          // The dp position becomes a top margin in pixels.
          params.topMargin = MetricsUtil.dpToPx(position);
          prefetchLoadingIndicator.setLayoutParams(params);
        }
      });
    }
  }

  private void registerScrollPositionCallback(JSONObject data) {
    try {
      final ScrollPositionCallback callback = new ScrollPositionCallback();
      // getInt truncates fractional values, so 12.7 dp becomes 12 dp.
      callback.triggerTop = (float) data.getInt("triggerTop");
      callback.triggerBottom = (float) data.getInt("triggerBottom");
      callback.callbackId = data.getString("callbackId");
      // Added on the main thread because the scroll listener iterates the list there.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          scrollCallbacks.add(callback);
        }
      });

    } catch (JSONException e) {
      QLog.e(TAG, "scroll position callback must specify a callbackId and"
          + " float values for triggerTop and triggerBottom. Data was: " + data.toString());
    }
  }

  // invoke a js callback which is intended to be handled by client.js's invokeCallback
  public void invokeJavaScriptCallback(String callbackId, LazyStringBuilder JSONString) {
    // Calls outside READY are dropped, not buffered.
    if (currentLoadingState == LoadingState.READY) {
      // The id is inserted unquoted, so id 7 gives client.invokeCallback(7,{...});.
      JSONString.prepend("client.invokeCallback(" + callbackId + ",");
      JSONString.append(");");
      invokeJavaScript(JSONString);
    }
  }

  public void invokeJavaScriptCallback(String callbackId) {
    LazyStringBuilder responseString = new LazyStringBuilder();
    // Callers that need no result get an empty object.
    responseString.append("{}");
    invokeJavaScriptCallback(callbackId, responseString);
  }

  /**
   * Sends a message with empty data to the page's client.handleMessage.
   *
   * @param messageName The message identifier.
   */
  public void sendMessageToJavaScript(String messageName) {
    // Sends an empty object as data.
    sendMessageToJavaScript(messageName, "{}");
  }

  @Override
  public void sendMessageToJavaScript(String messageName, JSONObject data) {
    // A null data object becomes an empty one.
    if (data == null) {
      data = new JSONObject();
    }
    sendMessageToJavaScript(messageName, data.toString());
  }

  /**
   * Sends a message to the page's client.handleMessage.  Until the page is ready, messages are
   * buffered on KitKat and later.
   *
   * @param messageName The message identifier.
   * @param dataString  Data that can passed as data to for the messageName, usually serialized JSON
   *                    data.
   */
  public void sendMessageToJavaScript(String messageName, String dataString) {
    LazyStringBuilder jsString = new LazyStringBuilder();
    // The typeof guard makes the call do nothing on a page that defines no client object.
    jsString.append("if(typeof(client) != 'undefined') { client.handleMessage('", messageName,
        "', ", dataString, ");}");

    // On API 19 and later messages before READY are held until the READY transition replays them;
    // below 19 they go straight to the eval buffer.
    if (getLoadingState() != LoadingState.READY && Build.VERSION.SDK_INT >= 19) {
      kitKatJavaScriptMessageBuffer.add(jsString);
    } else {
      invokeJavaScript(jsString);
    }
  }

  /**
   * Should be called on the UI thread every time we want to execute Javascript
   */
  @SuppressLint("NewApi")
  public void invokeJavaScript(LazyStringBuilder jsString) {
    // evaluateJavascript may throw IllegalStateException; fall back to the eval buffer then.
    if (SDKVersionUtil.hasKitKat()) {
      // With a null interface the script is dropped silently.
      try {
        if (webviewInterface != null) {
          webviewInterface.evaluateJavascript(jsString.toString(), null);
        }
      } catch (java.lang.IllegalStateException e) {
        // A failed evaluation goes into the eval buffer for the page to pull.
        jsString.prepend("javascript:");
        evalBuffer.add(jsString.toString());
      }
    } else {
      // Before API 19 everything is queued as a javascript: string for popEvalBuffer.
      jsString.prepend("javascript:");
      evalBuffer.add(jsString.toString());
    }
  }

  @SuppressLint("NewApi")
  public void invokeJavaScriptNoBuffer(LazyStringBuilder jsString) {
    // Never buffers: runs the script now or not at all.
    if (webviewInterface != null) {
      // Platform views before API 19 run the script as a javascript: URL; Crosswalk always
      // evaluates it.
      if (!SDKVersionUtil.hasKitKat() && !useXWalk) {
        jsString.prepend("javascript:");
        webviewInterface.loadPage(jsString.toString());
      } else {
        // On evaluation failure the script is loaded as a javascript: URL instead.
        try {
          webviewInterface.evaluateJavascript(jsString.toString(), null);
        } catch (java.lang.IllegalStateException e) {
          // evaluateJavascript may fail with an IllegalStateException; in this case fall back to
          // loadUrl.
          jsString.prepend("javascript:");
          webviewInterface.loadPage(jsString.toString());
        }
      }
    }
  }

  /**
   * Progress value of the last animation started; -100 at start, so the first update animates.
   */
  private int lastTargetProgress = -100;

  private final int MIN_LOADING_ANIM_TIME = 1000;

  @SuppressWarnings("NewAPI")
  private void setLoadingBar(int progress) {
    // Without a loading bar this does nothing.
    if (loadingBar != null) {
      // The bar's current value is the animation's start.
      final int oldProgress = loadingBar.getProgress();

      // do not display 0 progress, always wait for it to be at least 5
      if (progress == 0) {
        // A load at 0 shows 5 so the bar never looks empty.
        progress = 5;
      }
      final int finalProgress = progress;

      // The bar only moves forward, and the blank page never moves it.
      if (progress - oldProgress > 0 && !"about:blank".equalsIgnoreCase(getUrl())) {

        // For example, with last target 20, an update to 25 does not animate and one to 35 does;
        // above 90 every increase animates.
        if (progress - lastTargetProgress > 10 || progress > 90) {
          // only animate on larger jumps or near the end

          lastTargetProgress = progress;

          // Runs from the bar's current value to the new one.
          ValueAnimator anim = ValueAnimator.ofInt(oldProgress, progress);
          // The final stretch to 100 accelerates instead of easing in and out.
          if (progress == 100) {
            anim.setInterpolator(new AccelerateInterpolator(3));
          } else {
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
          }
          anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
              loadingBar.setProgress((Integer) animation.getAnimatedValue());

              // Reaching 99% of an animation toward 100 starts the fade.
              if (animation.getAnimatedFraction() >= .99 && finalProgress == 100) {
                fadeLoadingBar();
              }
            }

          });
          // 10 ms per point, so 40 to 100 takes 600 ms.
          int duration = 10 * (progress - oldProgress);
          anim.setDuration(duration);

          anim.start();
        }
      }
    }
  }

  private void fadeLoadingBar() {
    // The fade runs with ValueAnimator's default duration.
    loadingBar.clearAnimation();

    // Alpha runs from 1 to 0.
    ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);

    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        loadingBar.setAlpha((float) animation.getAnimatedValue());
        // The bar becomes GONE near the end, so the next load has to make it visible again.
        if (animation.getAnimatedFraction() > .99) {
          loadingBar.setVisibility(View.GONE);
        }
      }
    });
    anim.start();
  }

  private void onLoadFinished(View view, String url) {
    // RESETTING finishes the reset, WARMING becomes WARMED and STARTED becomes FINISHED; in any
    // other state the event is only logged.
    if (currentLoadingState == LoadingState.RESETTING) {
      onResetComplete();
    } else if (currentLoadingState == LoadingState.WARMING) {
      // WARMED fires the warmed listener once.
      setLoadingState(LoadingState.WARMED);
    } else if (currentLoadingState == LoadingState.STARTED) {
      setLoadingState(LoadingState.FINISHED);
    } else {
      // For example, a second finish after FINISHED only logs.
      QLog.w(TAG, "onLoadFinished triggered with current state: " + currentLoadingState.name());
    }
  }

  private synchronized void onResetComplete() {
    // Synchronized with setUrlAndLoadWhenReady so a parked load cannot slip past the reset.
    if (currentLoadingState != LoadingState.RESETTING) {
      QLog.w(TAG, "Error: finished resetting but state was not resetting");
    } else if (pendingLoadData != null) {
      // The parked load is applied, then forgotten.
      loadFromPendingData(pendingLoadData);
      pendingLoadData = null;
    } else {
      // Later requests load directly.
      resetFinished = true;
    }
  }

  /**
   * Show the paging indicator when the user scrolls to the very bottom of the content, otherwise
   * hide it.
   */
  private void updatePagingIndicator(int topPx) {
    // The indicator's layout height, in pixels, is the threshold.
    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pagingIndicator.getLayoutParams();
    DisplayMetrics displayMetrics = Quora.context.getResources().getDisplayMetrics();
    int indicatorHeight = lp.height;
    // Content height is in dp and scaled by density; for example 2000 dp at density 2 is 4000 px,
    // and a 1500 px view at top 2400 leaves 100 px.
    int distanceFromContentEnd = (int)((webviewInterface.getContentHeight() * displayMetrics.density)
        - (webviewInterface.getHeight() + topPx));

    // Far from the end the indicator is hidden whatever the page asked.
    if (distanceFromContentEnd > indicatorHeight) {
      pagingIndicator.setVisibility(View.GONE);
    } else {
      // Near the end it shows only if the page turned it on.
      pagingIndicator.setVisibility(pagingIndicatorActive ? View.VISIBLE : View.GONE);
      // Negative margins by the remaining distance pull it up, for example -100 px at 100 px from
      // the end.
      lp.topMargin = -distanceFromContentEnd;
      lp.bottomMargin = -distanceFromContentEnd;
      pagingIndicator.requestLayout();
    }
  }

  public boolean isReadyToExecuteJS() {
    // True only in READY; also used for action-logging readiness.
    return getLoadingState() == LoadingState.READY;
  }

  ////////////
  /// Action Logging
  ////////////

  private IMessageHandlerCallback broadcastCallback =
      new IMessageHandlerCallback() {
        @Override
        public void handle(JSONObject data, QWebViewController webViewFragment) throws JSONException {
          // messageName is required; a missing one throws.
          String messageName = data.getString("messageName");
          // Missing data becomes an empty object in sendMessageToJavaScript.
          JSONObject messageData = data.optJSONObject("data");
          sendMessageToJavaScript(messageName, messageData);
        }
      };

  /**
   * Created in the constructor, so the null checks below only matter if that changes.
   */
  private QActionLogger actionLogger;

  @Override
  public void setUpActionLogging() {
  }

  @Override
  public void clearActionLogging() {
    // Stops the action-logger timer when the view is destroyed.
    viewWillEndActionLogging();
  }

  @Override
  public boolean isActionLoggingReady() {
    // Logging queries are run only after the page is READY.
    return isReadyToExecuteJS();
  }

  @Override
  public void findVisibleActionableComponents() {
    LazyStringBuilder jsString = new LazyStringBuilder();
    // Run through invokeJavaScript, so below API 19 it waits in the eval buffer.
    jsString.append("action_log.findActionableComponentsInViewport()");

    // Same path as the viewport action-component query.
    invokeJavaScript(jsString);
  }

  @Override
  public void findVisibleFeedItems() {
    LazyStringBuilder jsString = new LazyStringBuilder();
    jsString.append("action_log.findFeedItemsInViewport()");

    invokeJavaScript(jsString);
  }

  @Override
  public void viewWillBeginActionLogging() {
    // Started by onPageShow, stopped by onPageHide, clearActionLogging and the delayed teardown.
    if (actionLogger != null) {
      actionLogger.startTimer();
    }
  }

  @Override
  public void viewWillEndActionLogging() {
    if (actionLogger != null) {
      actionLogger.stopTimer();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 1 is the editor's; other request codes go to the editor manager.
    if (requestCode == 1) {

      // Stays null when no response extra exists or it cannot be parsed; it is then sent as an
      // empty object.
      JSONObject response = null;
      if (data != null) {
        String stringResponse = data.getStringExtra("serverResponse");
        if (stringResponse != null) {
          try {
            response = new JSONObject(stringResponse);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
      // Each recognised result code sends one message; any other code is logged.
      if (resultCode == 430293) {
        sendMessageToJavaScript(SUCCESS_MSG, response);

        // Only a success result with legacyDefaultRefresh set reloads the page.
        boolean legacyDefaultRefresh =
            data != null && data.getBooleanExtra("legacyDefaultRefresh", false);

        if (legacyDefaultRefresh) {
          Runnable r = new Runnable() {
            @Override
            public void run() {
              reload();
            }
          };

          // The reload is posted 300 ms later on the main thread.
          new Handler(Looper.getMainLooper()).postDelayed(r, 300);
        }

      } else if (resultCode == 983223) {
        // Cancellation sends the parsed response, or an empty object.
        sendMessageToJavaScript(CANCEL_MSG, response);
      } else if (resultCode == 390823) {
        sendMessageToJavaScript(FAILURE_MSG, response);
      } else {
        // Unrecognised codes send nothing to the page.
        QLog.e(TAG, "Unrecognized editor result code");
      }
    } else {
      // The editor manager handles its own request codes.
      editorManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void setSwipeEnabled(boolean enabled) {

  }

  public boolean isActionView() {
    // Reflects setIsActionViewWebview.
    return isActionViewWebview;
  }

  /**
   * Crosswalk's counterpart to both platform clients: load finishes, progress and errors enter the
   * same state flow, and the latest progress is kept for getProgress.
   */
  private class QResourceClient extends XWalkResourceClient implements
      QXWebView.GetProgressInterface {
    /**
     * Holds the latest progress percent; starts at 0.
     */
    private int progress = 0;

    public QResourceClient(XWalkView view) {
      super(view);
    }

    @Override
    public void onLoadFinished(XWalkView view, String url) {
      // Crosswalk load finishes take the same transitions as platform ones.
      QWebViewFragment.this.onLoadFinished(view, url);
    }

    @Override
    public void onProgressChanged(XWalkView view, int progressInPercent) {
      // Stored even while hidden so getProgress is current; the bar moves only while shown.
      progress = progressInPercent;
      if (isShowing) {
        setLoadingBar(progress);
      }
    }

    @Override
    public int getProgress() {
      return progress;
    }

    @Override
    public void onReceivedLoadError(XWalkView view, int errorCode, String description,
        String failingUrl) {
      lastErrorCode = errorCode;
      lastErrorDescription = description;
      lastErrorUrl = failingUrl;
      // Unlike the platform client, every Crosswalk error goes to LOAD_ERROR whether or not the
      // loading view is visible.
      setLoadingState(LoadingState.LOAD_ERROR);
      QLog.e(TAG, "load error: " + errorCode + " desc: " + description + " for url: " + failingUrl);
    }
  }
}
