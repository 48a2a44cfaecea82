package com.caldavia.android.model.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.caldavia.android.Quora
import com.caldavia.android.components.activities.ActionBarContentActivity
import com.caldavia.android.components.activities.LauncherActivity
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.controls.QTab
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.logging.API
import com.caldavia.android.logging.QLogTools
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QShareContent
import com.caldavia.android.networking.QNetworkCalls
import com.caldavia.android.silos.SiloUtils
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.ThreadUtil
import org.json.JSONObject

/**
 * Keeps what the app was started for, until it is opened: a link to the site in the start intent,
 * or one that Branch or the Play Store install referrer hands over after the start, and content
 * shared into the app. A link that carries an auto-login key logs a logged-out user in before it
 * opens. All state is read and changed on the main thread.
 */
object DeepLinkHandler {
    private val TAG = QUtil.makeTagName(DeepLinkHandler::class.java)

    private const val AUTO_LOGIN_API = "deep_link_auto_login"

    enum class DeepLinkProviders(val providerName: String) {
        QUORA_ANDROID("app_link"),
        FIREBASE("firebase"),
        BRANCH("branch")
    }

    enum class DirectShareEvents(val eventName: String) {
        SHARE_OPENED("share_opened")
    }

    interface DeepLinkProcessedCallback {
        /**
         * link is null when the processor found nothing to open.
         */
        fun onDeepLinkAvailable(link: String?, params: JSONObject?)
    }


    /**
     * The link waiting to be opened, if any.
     */
    private var deepLinkInfo: DeepLinkInfo? = null
    /**
     * The last link that was opened; logins and signups after it are logged against it.
     */
    private var openedDeepLinkInfo: DeepLinkInfo? = null
    private var switchedSilo = false
    private var sharedContent: QShareContent? = null
    private var sharedContentType: QShareContent.ContentType? = null

    /**
     * Bumped by each start intent, so a late answer from a processor started for an earlier one
     * is dropped.
     */
    private var generation = 0
    private var pendingProcessors = 0
    private val deepLinkWaiters = ArrayList<Runnable>()

    private var autoLoginInFlight = false
    private val autoLoginWaiters = ArrayList<Runnable>()

    /**
     * Forgets the link and the shared content of the previous start intent.
     */
    fun onDeepLinkNewIntent() {
        deepLinkInfo = null
        switchedSilo = false
        sharedContent = null
    }

    /**
     * Reads the start intent: content shared into the app, or a link to the site. Branch and the
     * install referrer are asked beside it; what they find opens later, through waitForDeepLink.
     */
    fun processAppStartIntent(activity: AppCompatActivity, intent: Intent) {
        val action = intent.action
        if ((Intent.ACTION_SEND == action || Intent.ACTION_SEND_MULTIPLE == action) && QShareContent.acceptType(intent)) {
            val content = QShareContent(intent, activity.applicationContext)
            sharedContent = content
            sharedContentType = content.type
        } else {
            val uri = intent.data
            val fromAlias = intent.component?.className == LauncherActivity.DEEP_LINK_ALIAS
            if (uri != null && (Intent.ACTION_VIEW == action || fromAlias) && isSiteLink(uri)) {
                // The user followed this very link, so the match is certain.
                setDeepLink(uri, DeepLinkProviders.QUORA_ANDROID, QJSONObject(), true)
            }
        }

        val startGeneration = ++generation
        pendingProcessors = 2
        BranchDeepLinkProcessor.getBranchDeepLink(activity, processorCallback(startGeneration, DeepLinkProviders.BRANCH))
        PlayStoreReferrerProcessor.handlePlayStoreReferrerIfNeeded(
            activity.applicationContext,
            processorCallback(startGeneration, DeepLinkProviders.QUORA_ANDROID)
        )
    }

    private fun processorCallback(startGeneration: Int, provider: DeepLinkProviders): DeepLinkProcessedCallback {
        return object : DeepLinkProcessedCallback {
            override fun onDeepLinkAvailable(link: String?, params: JSONObject?) {
                ThreadUtil.runOnUiThread {
                    if (startGeneration != generation) {
                        return@runOnUiThread
                    }
                    // A link already waiting, such as the start intent's own, is kept.
                    if (link != null && deepLinkInfo == null && sharedContent == null) {
                        val uri = Uri.parse(link)
                        if (isSiteLink(uri)) {
                            setDeepLink(uri, provider, params ?: QJSONObject(), provider != DeepLinkProviders.BRANCH)
                        }
                    }
                    pendingProcessors--
                    if (pendingProcessors == 0) {
                        runAll(deepLinkWaiters)
                    }
                }
            }
        }
    }

    private fun setDeepLink(uri: Uri, provider: DeepLinkProviders, queryParams: JSONObject, matchGuaranteed: Boolean) {
        val info = DeepLinkInfo(uri, provider, queryParams, matchGuaranteed)
        deepLinkInfo = info
        maybeSwitchSilo(info.uri)
        if (!LoginManager.isProbablyLoggedIn() && info.gotAutoLoginKey()) {
            attemptAutoLogin(info)
        }
    }

    /**
     * A link to a language subdomain other than the current one switches the app to that silo.
     */
    private fun maybeSwitchSilo(uri: Uri) {
        val host = uri.host ?: return
        val subdomain = host.substringBefore('.')
        if (subdomain != "www" && subdomain in QHost.allowedSubDomainsList && subdomain != QHost.subdomain()) {
            SiloUtils.setSubdomain(subdomain, subdomain, SiloUtils.SiloSwitchSource.DEEPLINK)
        }
    }

    /**
     * Told by SiloUtils when the app switched silo for a link; the link's logs say so.
     */
    fun onSwitchSilo() {
        switchedSilo = true
    }

    private fun attemptAutoLogin(info: DeepLinkInfo) {
        info.setAttemptedDeepLinkAutoLogin(true)
        autoLoginInFlight = true
        val data = QJSONObject()
        data.put("action", AUTO_LOGIN_API)
        data.put("track_id", info.mwebAutoLoginKey)
        data.put("id", info.emailAutoLoginKey)
        data.put("provider", info.providerName)
        data.put("deep_link_id", info.deepLinkId)
        QNetworkCalls.callApi(data, object : QNetworkCalls.QApiCallback {
            override fun onFinish(data: JSONObject) {
                ThreadUtil.runOnUiThread {
                    val succeeded = "success" == data.optString("result")
                    info.setDeepLinkAutoLoginSucceeded(succeeded)
                    autoLoginInFlight = false
                    if (succeeded) {
                        LoginManager.setLoginState(true, false, Quora.getContext())
                    } else {
                        QLog.e(TAG, "Deep link auto login failed: " + data.optString("code"))
                    }
                    runAll(autoLoginWaiters)
                }
            }

            override fun onFailure() {
                ThreadUtil.runOnUiThread {
                    QLog.e(TAG, "API error in deep link auto login")
                    autoLoginInFlight = false
                    runAll(autoLoginWaiters)
                }
            }
        })
    }

    fun hasAttemptedDeepLinkAutoLogin(): Boolean {
        return deepLinkInfo?.hasAttemptedDeepLinkAutoLogin() ?: false
    }

    /**
     * True when the auto-login of the waiting link has ended and logged the user in; the link is
     * then about to open.
     */
    fun autoLoginAttemptFinished(): Boolean {
        val info = deepLinkInfo ?: return false
        return info.hasAttemptedDeepLinkAutoLogin() && !autoLoginInFlight && info.hasDeepLinkAutoLoginSucceeded()
    }

    fun autoLoginAttemptFinishedAndFailed(): Boolean {
        val info = deepLinkInfo ?: return false
        return info.hasAttemptedDeepLinkAutoLogin() && !autoLoginInFlight && !info.hasDeepLinkAutoLoginSucceeded()
    }

    /**
     * Runs the runnable once no auto-login is under way: at once, or when the attempt ends.
     */
    fun waitForAutoLoginFinished(runnable: Runnable) {
        if (autoLoginInFlight) {
            autoLoginWaiters.add(runnable)
        } else {
            runnable.run()
        }
    }

    /**
     * Runs the runnable once Branch and the install referrer have answered for the last start
     * intent: at once, or when the last of them does.
     */
    fun waitForDeepLink(runnable: Runnable) {
        if (pendingProcessors > 0) {
            deepLinkWaiters.add(runnable)
        } else {
            runnable.run()
        }
    }

    /**
     * The intent that opens the waiting link, or null when there is none, or when it may not open
     * yet: its auto-login is under way, or it needs a login the user does not have. The link
     * counts as read once its intent is given out.
     */
    @JvmStatic
    fun getDeepLinkIntentIfAny(context: Context?): Intent? {
        context ?: return null
        val info = deepLinkInfo ?: return null
        if (!canOpen(info)) {
            return null
        }
        val url = QHost.sanitizeUrlForWebView(info.uri.toString()) ?: return null
        val intent = Intent()
        if (LoginManager.isProbablyLoggedIn() || LoginManager.useFixForLogin()) {
            intent.setClass(context, QuoraActivity::class.java)
            intent.action = if (isTabUrl(info.uri)) {
                QuoraActivity.ACTION_DEEP_LINK_SWITCH_TAB
            } else {
                QuoraActivity.ACTION_DEEP_LINK_NAV_STACK
            }
        } else {
            intent.setClass(context, ActionBarContentActivity::class.java)
        }
        intent.putExtra("url", url)
        intent.putExtra(LauncherActivity.DEEP_LINK_EXTRA, true)
        // A link from outside always lets its first page through.
        intent.putExtra(LauncherActivity.FIRST_CLICK_EXTRA, true)
        info.isDeepLinkRead = true
        openedDeepLinkInfo = info
        return intent
    }

    /**
     * The URL a QuoraActivity started for a link opens in its first tab page.
     */
    fun getDeepLinkUrl(intent: Intent): String? {
        return if (QuoraActivity.ACTION_DEEP_LINK_SWITCH_TAB == intent.action) intent.getStringExtra("url") else null
    }

    /**
     * True when a page other than the tab's own is about to open: the activity was started for a
     * link, a notification or a digest, or a link or shared content is waiting.
     */
    fun willOpenOtherPageSoon(action: String?): Boolean {
        return isPageAction(action) || shouldLoadDeepLinkFirst(action) || sharedContent != null
    }

    /**
     * True when a waiting link is about to open over the current page. A link that started the
     * activity itself is already the current page.
     */
    fun shouldLoadDeepLinkFirst(action: String?): Boolean {
        if (QuoraActivity.ACTION_DEEP_LINK_NAV_STACK == action || QuoraActivity.ACTION_DEEP_LINK_SWITCH_TAB == action) {
            return false
        }
        val info = deepLinkInfo ?: return false
        return canOpen(info)
    }

    fun hasShareContent(): Boolean {
        return sharedContent != null
    }

    @JvmStatic
    fun hasShareText(): Boolean {
        return sharedContent?.text != null
    }

    /**
     * Hands the shared content over once.
     */
    fun getSharedContentIfAny(): QShareContent? {
        val content = sharedContent
        sharedContent = null
        return content
    }

    @JvmStatic
    fun logDeepLinkOpened() {
        logDeepLinkEvent("deep_link_opened", openedDeepLinkInfo ?: return)
    }

    @JvmStatic
    fun logLoginAfterDeepLink() {
        logDeepLinkEvent("login_after_deep_link", openedDeepLinkInfo ?: return)
    }

    fun logSignupAfterDeepLink() {
        logDeepLinkEvent("signup_after_deep_link", openedDeepLinkInfo ?: return)
    }

    fun logShareContentEvent(event: DirectShareEvents) {
        val json = QJSONObject()
        json.put("event", event.eventName)
        json.put("content_type", sharedContentType?.name?.lowercase())
        QLogTools.log(API.SHARE_EXTENSION_LOGGING, json)
    }

    private fun logDeepLinkEvent(event: String, info: DeepLinkInfo) {
        val json = QJSONObject()
        json.put("event", event)
        json.put("url", info.uri.toString())
        json.put("provider", info.providerName)
        json.put("deep_link_id", info.deepLinkId)
        json.put("match_guaranteed", info.isMatchGuaranteed)
        json.put("attempted_auto_login", info.hasAttemptedDeepLinkAutoLogin())
        json.put("auto_login_succeeded", info.hasDeepLinkAutoLoginSucceeded())
        json.put("switched_silo", switchedSilo)
        QLogTools.log(API.DEEP_LINK_LOGGING, json)
    }

    private fun canOpen(info: DeepLinkInfo): Boolean {
        if (info.isDeepLinkRead || autoLoginInFlight) {
            return false
        }
        return !info.needsLogin() || LoginManager.isProbablyLoggedIn()
    }

    private fun isPageAction(action: String?): Boolean {
        return when (action) {
            QuoraActivity.ACTION_DEEP_LINK_NAV_STACK,
            QuoraActivity.ACTION_DEEP_LINK_SWITCH_TAB,
            QuoraActivity.ACTION_NOTIFICATION,
            QuoraActivity.ACTION_DIGEST,
            QuoraActivity.ACTION_EXTERNAL_INTENT -> true
            else -> false
        }
    }

    /**
     * Links to the site, on any of its hosts.
     */
    private fun isSiteLink(uri: Uri): Boolean {
        val scheme = uri.scheme ?: return false
        return (scheme == "https" || scheme == "http") && QHost.isInQuoraDomain(uri.toString())
    }

    /**
     * True for the root page of a bottom tab, such as the feed at "/".
     */
    private fun isTabUrl(uri: Uri): Boolean {
        val path = (uri.path ?: "").removeSuffix("/").ifEmpty { "/" }
        return QTab.values().any { it.path == path }
    }

    private fun runAll(waiters: ArrayList<Runnable>) {
        val toRun = ArrayList(waiters)
        waiters.clear()
        toRun.forEach { it.run() }
    }
}
