/*
 * Routes an incoming launch to the right screen and then always finishes itself, so it never stays
 * in the back stack. onCreate first works out a referrer string from the intent extras: the
 * standard referrer extras if present, else the recursive search in findReferrer. When a URI
 * arrives with a view action or through the deep-link alias, the URI chooses between closing, the
 * login-state flow, a digest view in QuoraActivity or a page in ActionBarContentActivity. Any
 * other launch goes to the login-state flow.
 */
package com.caldavia.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.caldavia.android.logging.QNetworkLogger;
import com.caldavia.android.model.QHost;

/*
 * Creates the correct Intent to view a page for view requests and deep links, then finishes.
 */
public class LauncherActivity extends Activity {

    public static final String START_NEW_TASK_EXTRA = "startNewTask";
    public static final String DEEP_LINK_EXTRA = "fromDeepLink";
    public static final String FIRST_CLICK_EXTRA = "firstClickFree";
    public static final String FB_REFERRER_EXTRA = "Referer";
    
    /**
     * Compared with the launching component's class name to tell deep-link alias launches apart,
     * e.g. package com.caldavia.android gives "com.caldavia.android.LaunchFromUrlActivity".
     */
    public static final String DEEP_LINK_ALIAS = LauncherActivity.class.getPackage().getName() + ".LaunchFromUrlActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize crashlytics
        Crashlytics.start(this);

        Intent intent = getIntent();

        Bundle bundle = intent.getExtras();
        // Stays empty when the intent carries no extras at all.
        String referer = "";
        if (bundle != null) {
            if (bundle.containsKey(Intent.EXTRA_REFERRER)) {
                // EXTRA_REFERRER can hold a Uri rather than a String, so it is read as an Object
                // and converted with toString.
                Object referrerExtra = bundle.get(Intent.EXTRA_REFERRER);
                referer = referrerExtra != null ? referrerExtra.toString() : "";
            } else if (bundle.containsKey(Intent.EXTRA_REFERRER_NAME)) {
                referer = bundle.getString(Intent.EXTRA_REFERRER_NAME);
            } else {
                referer = findReferrer(bundle);
            }
        }

        String action = intent.getAction();
        boolean launchFromAlias = intent.getComponent().getClassName().equals(DEEP_LINK_ALIAS);

        Uri uri = getIntent().getData();
        if (uri != null && (Intent.ACTION_VIEW.equals(action) || launchFromAlias)) {
            String path = uri.getPath();
            // For deeplinking the whole URL including query params is needed, getPath() only returns path
            String fullUrl = uri.toString();
            String query = uri.getQuery();
            String host = uri.getHost() != null ? uri.getHost() : "";
            // The bare domain is mapped to the www host so the comparisons with
            // QHost.hostAndSubdomain() below can match either form.
            if (host.equals("caldavia.com")) {
                host = "www.caldavia.com";
            }
            // A feed URL is the root path "/" on the host that QHost.hostAndSubdomain() returns.
            boolean isFeedUrl = host.equals(QHost.hostAndSubdomain()) && "/".equals(path) ? true : false;
            if ("/app/android".equals(path)) {
                finish();
            } else if ((fullUrl.startsWith("q://home") || fullUrl.startsWith("quora://home") || isFeedUrl) && query == null) {
                Quora.startActivityForCurrentLoginState();
            } else {
                if (Quora.isProbablyLoggedIn()) {
                    final Intent viewIntent;
                    // Matches et=2 as a middle parameter or at the very end, on the app host:
                    // "...?et=2&id=5" and "...?et=2" match, "...?et=20" does not.
                    boolean isDigest = ((fullUrl.contains("et=2&") || fullUrl.endsWith("et=2")) && host.equals(QHost.hostAndSubdomain())) || isFeedUrl;
                    if (isDigest) {
                        viewIntent = new Intent(this, QuoraActivity.class);
                        viewIntent.setAction("com.caldavia.android.VIEW_DIGEST");
                        viewIntent.putExtra(START_NEW_TASK_EXTRA, true);
                        viewIntent.putExtra("feed_url", fullUrl);
                    } else {
                        viewIntent = new Intent(this, ActionBarContentActivity.class);
                        viewIntent.putExtra("url", fullUrl);
                    }
                    if (launchFromAlias) {
                        viewIntent.putExtra(DEEP_LINK_EXTRA, true);
                    }
                    // The URL is passed whole, including its query, since the viewers need the
                    // full deep link.
                    viewIntent.putExtra(FIRST_CLICK_EXTRA, true); // from a deep link/redirect always treat the first click as free
                    viewIntent.putExtra("referer", referer);
                    startActivity(viewIntent);
                } else if (isFeedUrl) {
                    Quora.startActivityForCurrentLoginState();
                } else {
                    final Intent viewIntent = new Intent(this, ActionBarContentActivity.class);
                    viewIntent.putExtra("url", fullUrl);
                    viewIntent.putExtra(FIRST_CLICK_EXTRA, true); // from a deep link/redirect always treat the first click as free
                    viewIntent.putExtra("referer", referer);
                    startActivity(viewIntent);
                }
            }
        } else {
            Quora.startActivityForCurrentLoginState();
        }

        QNetworkLogger.maybeSetLoggingEnabled();

        finish();
    }

    private String findReferrer(Bundle bundle) {
        if (bundle == null || bundle.isEmpty())
            return "";

        if (bundle.containsKey("com.android.browser.application_id"))
            return "source-app://" + bundle.getString("com.android.browser.application_id");

        if (bundle.containsKey("Referer"))
            return bundle.getString("Referer", "");

        return findReferrer(bundle.getBundle("com.android.browser.headers"));
    }
}
