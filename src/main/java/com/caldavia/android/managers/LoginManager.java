/*
 * Keeps the probable login state in QKeyValueStore and acts on it.
 * startActivityForCurrentLoginState opens the main activity or the signup screen. setLoginState
 * records a new state and, when it changes, logs out of Facebook, broadcasts the change and resets
 * activities. tryAutoLogin starts a SmartLock attempt through a new AutoLoginHandler once per
 * process unless forced. Credentials from a Google or email login are built here and passed to
 * AutoLoginHandler.saveCredential. The static block registers defaults, so reads before any write
 * return false or the default client id.
 */
package com.caldavia.android.managers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.caldavia.android.Quora;
import com.caldavia.android.components.activities.FullScreenActivity;
import com.caldavia.android.components.activities.QBaseActivity;
import com.caldavia.android.components.activities.QuoraActivity;
import com.caldavia.android.model.QCookies;
import com.caldavia.android.model.QEvents;
import com.caldavia.android.model.QHost;
import com.caldavia.android.model.QKeyValueStore;
import com.caldavia.android.model.deeplink.DeepLinkHandler;
import com.caldavia.android.util.NotificationsUtils;
import com.caldavia.android.util.QUtil;

/**
 * Tracks the cached login state and forwards SmartLock auto-login to the AutoLoginHandler.
 */
public class LoginManager {
    public static final String IS_POST_AUTH_URL_KEY = "isPostAuthUrl";
    private static final String LOGGED_IN_KEY = "isProbablyLoggedIn";
    /**
     * Set when a logout is forced; while true, tryAutoLogin reports a failure instead of starting
     * SmartLock.
     */
    private static final String FORCED_LOGGED_OUT_KEY = "forced_log_out";
    /**
     * Read by AutoLoginHandler as the server client id when it requests a server auth code.
     */
    public static final String SERVER_GOOGLE_ID_KEY = "server_google_id";
    private static final String SERVER_GOOGLE_LOCAL_KEY =
            "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    protected final static String TAG = LoginManager.class.getName();
    /**
     * Static, so it holds for the life of the process.
     */
    private static boolean autoLoginAttempted = false;

    static {
        QKeyValueStore.registerBooleanDefault(LOGGED_IN_KEY, false);
        QKeyValueStore.registerStringDefault(SERVER_GOOGLE_ID_KEY, SERVER_GOOGLE_LOCAL_KEY);
        QKeyValueStore.registerBooleanDefault(FORCED_LOGGED_OUT_KEY, false);
    }

    /**
     * Returns whether a user is cached as logged in.
     * At this point we do not verify the authentication cookies to the server.
     */
    public static boolean isProbablyLoggedIn() {
        return QKeyValueStore.getBoolean(LOGGED_IN_KEY);
    }

    /**
     * When logged in, a pending share text adds SINGLE_TOP; otherwise the task is cleared and a
     * new task started. When logged out, FullScreenActivity opens the "/signup" URL with its title
     * hidden in a cleared, new task.
     */
    public static void startActivityForCurrentLoginState(Context context) {
        Intent intent = new Intent();
        if (isProbablyLoggedIn()) {
            intent.setClass(context, QuoraActivity.class);
            if (DeepLinkHandler.hasShareText()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // It's OK to use the application context here, since we're
            // starting a new activity
            Quora.appContextStartActivity(intent);
        } else {
            intent.setClass(context, FullScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", QHost.baseURLWithPath("/signup"));
            intent.putExtra("hideTitle", true);
            Quora.appContextStartActivity(intent);
        }
    }

    /**
     * Updates the cached login state and resets the activities when it changes.
     * Cookies are always written to disk.
     */
    public static void setLoginState(boolean loggedIn, boolean forcedLogOut,
                                     Context context) {

        // Side effects run only on a change; for example, setLoginState(true, false, c) while
        // already logged in only flushes cookies.
        if (isProbablyLoggedIn() != loggedIn) {
            if (forcedLogOut) {
                QKeyValueStore.setBoolean(FORCED_LOGGED_OUT_KEY, true);
            }

            // Facebook is logged out only when logging out, when its SDK is initialized and when a
            // current token exists.
            if (!loggedIn && FacebookSdk.isInitialized()
                    && AccessToken.getCurrentAccessToken() != null) {
                com.facebook.login.LoginManager.getInstance().logOut();
            }

            QKeyValueStore.setBoolean(LOGGED_IN_KEY, loggedIn);

            if (!loggedIn) {
                QEvents.broadcastEvent(QEvents.Event.USER_LOGGED_OUT);
            } else {
                DeepLinkHandler.logLoginAfterDeepLink();
            }

            // Status-bar notifications are cleared and the home-screen badge count is set to 0
            // before the activities are reset.
            NotificationsUtils.clearStatusBarNotifications(context, true, -1);
            QUtil.setSamsungHomescreenBadge(context, 0);
            Quora.resetActivities(context);
        }

        QCookies.ensureCookiesWrittenToDisk();
    }

    /**
     * Save credentials through SmartLock after a successful google login.
     */
    public static void saveGoogleCredentials(GoogleSignInAccount googleAccount,
                                             QBaseActivity activity) {
        // The email becomes the credential id and the Google account type is set, so on retrieval
        // onCredentialRetrieved takes the silent sign-in path; no password is stored.
        String id = googleAccount.getEmail();
        String name = googleAccount.getDisplayName();
        Uri photo = googleAccount.getPhotoUrl();

        Credential.Builder builder = new Credential.Builder(id)
                .setAccountType(IdentityProviders.GOOGLE)
                .setName(name)
                .setProfilePictureUri(photo);
        AutoLoginHandler.saveCredential(builder.build(), activity);
    }

    /**
     * Save credentials through SmartLock after a successful email login.
     */
    public static void saveEmailCredentials(String email, String password,
                                            QBaseActivity qba) {
        // No account type is set, which onCredentialRetrieved treats as an email and password
        // credential.
        Credential.Builder builder = new Credential.Builder(email)
                .setPassword(password);
        AutoLoginHandler.saveCredential(builder.build(), qba);
    }

    /**
     * @param force bypass the {autoLoginAttempted} boolean that prevents multiple login attempts.
     */
    public static boolean tryAutoLogin(QBaseActivity qba, boolean force) {
        if (!autoLoginAttempted || force) {
            boolean started = tryAutoLogin(qba);
            autoLoginAttempted = true;
            return started;
        }
        return false;
    }

    /**
     * Returns true only when a SmartLock request was started; its outcome arrives asynchronously.
     * It returns false when already logged in, and after a forced logout it first reports the
     * failure.
     */
    private static boolean tryAutoLogin(QBaseActivity qba) {
        if (isProbablyLoggedIn()) {
            return false;
        }

        if (Boolean.TRUE.equals(QKeyValueStore.getBoolean(FORCED_LOGGED_OUT_KEY))) {
            AutoLoginHandler.handleLoginFailed(qba, "User has forced logged out");
            return false;
        }

        // Each attempt builds a new handler, which registers itself on qba for activity results.
        AutoLoginHandler autoLoginHandler = new AutoLoginHandler(qba);
        autoLoginHandler.trySmartLockLogin();
        return true;
    }
}
