/*
 * Hosts a web view fragment that shows a URL, or cached HTML, taken from intent extras, and
 * handles navigation around it. onCreate works out the URL (a search query or the "url" extra) and
 * loads it in the fragment held in R.id.content. It also uses login state and the deep-link and
 * first-click extras to decide where Up navigation goes. Lifecycle methods tell the fragment when
 * the page shows or hides, and an "oauth" local broadcast is turned into a JavaScript callback.
 * Subclasses change the layout through getViewResource and title hiding through hideTitle.
 */
package com.caldavia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;

import com.caldavia.android.experiments.QSettings;
import com.caldavia.android.model.QHost;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.util.LazyStringBuilder;
import com.caldavia.android.util.QUtil;
import com.caldavia.android.view.QBaseFragment;
import com.caldavia.android.fragments.qwvf.QWebView;
import com.caldavia.android.view.QWebViewFragment;
import com.caldavia.android.util.KeyboardUtil;
import com.caldavia.android.controls.login.LoginManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ContentActivity extends QBaseActivity {

  /**
   * Extra read when the activity is started with the VIEW_EXTERNAL_INTENT action.
   */
  public static final String NEXT_URL_EXTRA = "next_url";
  /**
   * Message names sent to the page when the right-hand text or icon buttons are tapped.
   */
  public static final String RIGHT_BUTTON_JS_MESSAGE = "rightTextButtonPressed";
  public static final String RIGHT_BUTTON_ICON_JS_MESSAGE = "rightIconButtonPressed";

  protected static final String TAG = ContentActivity.class.getName();

  /**
   * Parent activity when logged in, the login screen otherwise; when null, Up only closes this
   * screen.
   */
  protected Intent upIntent;
  protected boolean shouldUpRecreateTask = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getViewResource());

    QWebViewFragment webviewFragment = getFragment();

    final Uri uri = getUrl() == null ? null : Uri.parse(getUrl());
    final String path = uri == null ? null : uri.getPath();
    // Login and signup pages (/login, /signup and paths under /signup/) turn off screen recording
    // and screenshots.
    if (path != null && (path.equals("/login") || path.startsWith("/signup/") || path.equals("/signup"))) {
      QUtil.disableRecordingAndScreenshotsForActivity(this);
    }

    webviewFragment.setUrl(getUrl(), getHtml());
    webviewFragment.setReferer(getReferer());

    final Intent intent = getIntent();
    // Only the presence of the extra counts, not its value.
    final boolean isFirstClick = intent.hasExtra("firstClickFree");
    final boolean searchBarInitiallyVisible = intent.getBooleanExtra("searchBarInitiallyVisible", false);
    if (searchBarInitiallyVisible) {
      String searchHint = intent.getStringExtra("SEARCH_HINT");
      webviewFragment.showWebviewSearchBar(searchHint, true);
    }

    // A modal listens for the "modal_dismiss" broadcast and, when the page-action setting is on,
    // shows a close icon in place of the home icon.
    isModal = intent.getBooleanExtra("isModal", false);
    if (isModal) {
      LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver,
          new IntentFilter("modal_dismiss"));
      if (QSettings.IS_PAGE_ACTION_ENABLED.isEnabled()) {
        View home_icon = findViewById(R.id.home_icon);
        View close_icon = findViewById(R.id.close_icon);
        home_icon.setVisibility(View.GONE);
        close_icon.setVisibility(View.VISIBLE);
      }
    }

    boolean isDeepLink = intent.hasExtra("fromDeepLink");

    if(LoginManager.INSTANCE.isProbablyLoggedIn()) {
      upIntent = NavUtils.getParentActivityIntent(this);
    } else {
      upIntent = QUtil.INSTANCE.getLoginActivityIntent(this);
    }

    if (upIntent != null) {
      // Deep links and first-click entries always rebuild the back stack on Up; a first-click
      // entry leaves shouldStartNewTask unchanged.
      shouldUpRecreateTask = isDeepLink || isFirstClick || NavUtils.shouldUpRecreateTask(this, upIntent);
      if (!isFirstClick) {
        shouldStartNewTask = shouldUpRecreateTask;
      }
    }

    // Starts a second ContentActivity whose url is the next_url extra, while this activity still
    // loads its own URL.
    if ("com.caldavia.android.VIEW_EXTERNAL_INTENT".equals(intent.getAction())) {
      Intent nextIntent = new Intent(this, ContentActivity.class);
      nextIntent.putExtra("url", intent.getStringExtra(NEXT_URL_EXTRA));
      startActivity(nextIntent);
    }
  }

  protected int getViewResource() {
    return R.layout.activity_content_webview;
  }

  protected boolean hideTitle() {
    return getIntent().getBooleanExtra("hideTitle", false);
  }

  @Override
  protected String getUrl() {
    final Intent intent = getIntent();
    final String url;
    // Turns a search into a URL. For example, the query "a b" is encoded as "a+b", giving the base
    // URL plus "/search?q=a+b". If encoding fails, the query stays "".
    if (Intent.ACTION_SEARCH.equals(intent.getAction()) || intent.hasExtra("query")) {
      String query = "";
      try {
        query = URLEncoder.encode(intent.getStringExtra("query"), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      url = QHost.baseURLWithPath("/search") + "?q=" + query;
    } else {
      url = intent.getStringExtra("url");
    }

    return url;
  }

  /**
   * Reads the cached HTML only once: it is removed right after reading, so a later screen cannot
   * pick it up. Returns null when "hasCachedHtml" is not set.
   */
  protected String getHtml() {
    boolean hasHtml = getIntent().getBooleanExtra("hasCachedHtml", false);
    String html = null;
    if (hasHtml) {
      html = QKeyValueStore.getString("cachedHtml");
      QKeyValueStore.remove("cachedHtml");
    }
    return html;
  }

  protected String getReferer() {
    return getIntent().getStringExtra("referer");
  }


  /**
   * Builds a single-quoted JavaScript object literal such as {'success': true, 'provider': ...,
   * 'access_token': ...}, where the token comes from the "token" extra. The failure form leaves
   * out the token. Provider and callback id come from the key-value store.
   */
  private BroadcastReceiver oauthReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String SUCCESS_KEY = "success";
      String PROVIDER_KEY = "provider";
      String TOKEN_KEY = "access_token";

      Boolean success = intent.getBooleanExtra(SUCCESS_KEY, false);
      String token = intent.getStringExtra("token");
      String provider = QKeyValueStore.getString("oauthProvider");
      String callbackId = QKeyValueStore.getString("oauthCallbackId");

      LazyStringBuilder data = new LazyStringBuilder();
      if (success) {
        data.append("{");
        data.append("'" + SUCCESS_KEY + "': " + true + ", ");
        data.append("'" + PROVIDER_KEY + "': '" + provider + "', ");
        data.append("'" + TOKEN_KEY + "': '" + token + "'");
        data.append("}");

      } else {
        data.append("{");
        data.append("'" + SUCCESS_KEY + "': " + false + ", ");
        data.append("'" + PROVIDER_KEY + "': '" + provider + "'");
        data.append("}");
      }

      QWebViewFragment fragment = getFragment();
      if (fragment != null) {
        fragment.invokeJavaScriptCallback(callbackId, data);
      }
    }
  };

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();

    // Unregistering first keeps repeated resumes from registering the receiver twice; onDestroy
    // unregisters it for good.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(oauthReceiver);
    LocalBroadcastManager.getInstance(this).registerReceiver(oauthReceiver,
        new IntentFilter("oauth"));

    getFragment().onPageShow();
  }

  @Override
  protected void onPause() {
    QWebViewFragment fragment = getFragment();
    // Ending the web view's action mode closes any open text selection before the screen pauses.
    fragment.onPageHide();
    View webview = fragment.getWebview();
    if (webview instanceof QWebView) {
      ((QWebView) webview).finishActionMode();
    }

    super.onPause();
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(oauthReceiver);
    super.onDestroy();
  }

  /**
   * Callers dereference the result directly, so the layout must place a QWebViewFragment in
   * R.id.content.
   */
  protected QWebViewFragment getFragment() {
    return (QWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.content);
  }

  @Override
  public void updateActionBar() {
    findViewById(R.id.custom_actionbar).setVisibility(View.VISIBLE);
  }

  /**
   * informClose returning true means the fragment handled the close itself, so finish is skipped.
   * A post-auth screen starts the activity for the current login state instead and does not
   * finish.
   */
  @Override
  public void homeMenuItemClicked() {
    KeyboardUtil.INSTANCE.hideKeyboard(this);
    if(getIntent().getBooleanExtra("isPostAuthUrl", false)) {
      LoginManager.INSTANCE.startActivityForCurrentLoginState(this);
    } else if (upIntent != null && shouldUpRecreateTask) {
        TaskStackBuilder.create(this)
            .addNextIntentWithParentStack(upIntent)
            .startActivities();
      if (!getFragment().informClose()) {
        finish();
      }
    } else {
      if (!getFragment().informClose()) {
        finish();
      }
    }
  }

  /**
   * The superclass gets the back press first, then the fragment. Only when neither handles it does
   * a post-auth screen start the login-state activity, and returning false lets the default back
   * behaviour go on.
   */
  @Override
  protected boolean handleBackPressed() {
    if (super.handleBackPressed()) {
      return true;
    } else if (getFragment().informClose()) {
      return true;
    } else {
      if(getIntent().getBooleanExtra("isPostAuthUrl", false)) {
        LoginManager.INSTANCE.startActivityForCurrentLoginState(this);
      }
      return false;
    }

  }

  @Override
  public QBaseFragment getCurrentlyVisibleFragment() {
    return getFragment();
  }
}
