/*
 * A base class for the app's activities that wires up their shared lifecycle work. It registers
 * broadcast callbacks, routes activity results to handlers, switches the volume keys to the music
 * stream for media, and handles the back press through the image viewer, the popover menu and the
 * pages manager. It also keeps one WebViewWarmer per namespace and caches one
 * WebViewControllerFactory. The shared companion flag justPaused, together with a 500 ms delayed
 * check, tells a move between activities apart from the app leaving the foreground. Subclasses
 * supply the toast stub and view ids and the container UI state handling, and may override
 * animations, url and the back handling.
 */
package com.caldavia.android.components.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import android.webkit.WebView
import android.window.OnBackInvokedDispatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.controls.AgeRequirementController
import com.caldavia.android.controls.FullScreenImageViewer
import com.caldavia.android.controls.login.FacebookLoginManager
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.experiments.QSettings
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.qwvf.FullscreenSystemBars
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.logging.ApplicationStateLogger
import com.caldavia.android.logging.QClientPerformanceLogger
import com.caldavia.android.logging.QDropOffLogger
import com.caldavia.android.logging.QErrorPageLogger
import com.caldavia.android.logging.QSpeedLogger
import com.caldavia.android.logging.ReadingTimeTracker
import com.caldavia.android.managers.QPopoverMenuManager
import com.caldavia.android.managers.QToastManager
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.QMessageBroadcaster
import com.caldavia.android.model.ContainerUIState
import com.caldavia.android.model.QCookies
import com.caldavia.android.model.QEvents
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.model.RequestCodes
import com.caldavia.android.networking.NetworkMonitor
import com.caldavia.android.pages.impl.PagesManager
import com.caldavia.android.pages.impl.warming.WebViewControllerFactory
import com.caldavia.android.pages.impl.warming.WebViewWarmer
import com.caldavia.android.silos.SiloUtils
import com.caldavia.android.util.AgeSignalsUtil
import com.caldavia.android.util.DebounceTouch
import com.caldavia.android.util.KeyboardUtil
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.SDKVersionUtil
import com.caldavia.android.util.Theme
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

abstract class QBaseActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Resource ids that the toastContainer getter uses to inflate and then find the toast
     * container when the pages manager does not provide one.
     */
    abstract val toastContainerStubId: Int
    abstract val toastContainerViewId: Int

    /**
     * True only between onResume and onPause of this instance.
     */
    var isOnScreen: Boolean = false
        private set
    var pagesManager: PagesManager? = null
        protected set
    /**
     * Created on first use; onCreate restores its state, onSaveInstanceState saves it, and every
     * onResume runs its check.
     */
    private val ageRequirementController: AgeRequirementController by lazy { AgeRequirementController(this) }
    /**
     * Number of callers that currently hold media volume control; the volume stream is switched
     * only on the 0 to 1 and 1 to 0 transitions.
     */
    private var mediaVolumeObservers = 0
    internal val videoFullscreenSystemBars: FullscreenSystemBars by lazy { FullscreenSystemBars(window) }

    /**
     * Holds the stream that was active before the first acquire, so the last release can put it
     * back.
     */
    private var originalVolumeControlStream: Int = AudioManager.USE_DEFAULT_STREAM_TYPE

    /**
     * Reference-counted: only the first observer switches the volume keys to the music stream.
     */
    internal fun acquireMediaVolumeControl() {
        // The post-increment compares the old count. With a count of 0 the test is 0 != 0, which
        // is false, so the count becomes 1 and the stream is switched. With a count of 1 the count
        // becomes 2 and the method returns without touching the stream.
        if (mediaVolumeObservers++ != 0) return
        originalVolumeControlStream = volumeControlStream
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    internal fun releaseMediaVolumeControl() {
        // The zero check keeps extra releases from driving the count negative. A count of 2 drops
        // to 1 and nothing changes; a count of 1 drops to 0 and the saved stream is restored.
        if (mediaVolumeObservers != 0 && --mediaVolumeObservers == 0) {
            volumeControlStream = originalVolumeControlStream
        }
    }
    private var fullScreenImageViewer: FullScreenImageViewer? = null
    /**
     * Both handler containers stay null until onCreate, so any handler added before then is
     * silently dropped by the safe calls.
     */
    private var resultHandlers: MutableList<ActivityResultHandler>? = null
    private var oneTimeHandlers: SparseArray<ActivityResultHandler>? = null
    private var onStopHandler: OnStopHandler? = null
    /**
     * Maps a namespace to its warmer. It is filled lazily by getWebViewWarmer, and onResume runs
     * each warmer's queued listeners.
     */
    private var mWebViewWarmers: MutableMap<String, WebViewWarmer>? = null

    private var mControllerFactory: WebViewControllerFactory? = null

    /**
     * Any value other than "" counts as a pending question: onResume opens the ask modal with it,
     * and openAskModal resets it to "" once the message is sent.
     */
    protected var questionFromSearch: String? = ""

    /** Taps that come too fast after the last one are dropped (DebounceTouch) while the site's
     * debounce_touch_android setting is on; a screen may turn it off. */
    @JvmField
    protected var useDebounceTouch = QSettings.DEBOUNCE_TOUCH.isEnabled
    /**
     * Built lazily, so a DebounceTouch exists only after the first touch that arrives while
     * debouncing is on.
     */
    private val debounceTouch by lazy { DebounceTouch(this) }

    val qIconFont: Typeface?
        get() = getQIconFont(this)

    /**
     * Finishes the activity when it receives a broadcast; onDestroy unregisters it from the local
     * broadcast manager.
     */
    private val dismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }

    open var currentlyVisibleFragment: QBaseFragment? = null

    /**
     * Creates the factory on first access and returns that same instance afterwards.
     */
    val webViewControllerFactory: WebViewControllerFactory
        get() = mControllerFactory
                ?: WebViewControllerFactory(this).also { mControllerFactory = it }

    open val url: String
        get() = "/"

    private val popoverMenuManager: QPopoverMenuManager?
        get() = pagesManager?.getPopoverMenuManager()

    val toastContainer: View?
        get() {
            // The pages manager's container is preferred; the stub is inflated only as a fallback,
            // and null is returned (with an error logged) if the view still cannot be found.
            var toastContainer: View? = pagesManager?.toastContainer
            if (toastContainer == null) {
                QUtil.inflateViewStub(findViewById<ViewStub>(toastContainerStubId))
                toastContainer = findViewById(toastContainerViewId)
                if (toastContainer == null) {
                    QLog.e(TAG, "QToast view is null after view stub inflation")
                }
            }
            return toastContainer
        }

    /**
     * These callbacks are held in fields so that onDestroy removes the same instances that
     * onCreate registered.
     */
    private val finishCallback = IMessageHandlerCallback { _, _ -> finish() }
    private val recreateCallback = IMessageHandlerCallback { _, _ -> recreate() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that views inflated during creation use it.
        setTheme(QThemeUtil.getThemeId())
        // The framework receives the bundle returned by createBundleNoFragmentRestore, while the
        // age controller restores from the original bundle.
        super.onCreate(QUtil.createBundleNoFragmentRestore(savedInstanceState))
        ageRequirementController.restoreState(savedInstanceState)
        QMessageBroadcaster.register(MessageDict.FINISH_QUORA_ACTIVITIES, finishCallback)
        QMessageBroadcaster.register(MessageDict.RECREATE_ALL_ACTIVITIES, recreateCallback)
        if (!QCookies.initialized()) {
            QCookies.init()
        }
        setWebDebugging()
        // The handler containers must exist before the login manager is added, because
        // addActivityResultHandler drops handlers while the list is null.
        oneTimeHandlers = SparseArray()
        resultHandlers = ArrayList()
        val manager = FacebookLoginManager(this)
        manager.onCreate()
        addActivityResultHandler(manager)
        mWebViewWarmers = HashMap()
        ReadingTimeTracker.onActivityStarted()
        fullScreenImageViewer = FullScreenImageViewer(this)
        QThemeUtil.setDefaultStatusBarColor(this)

        QThemeUtil.setDefaultBottomNavigationBarColor(this)
        registerBackHandlerIfNeeded()
    }

    private fun setWebDebugging() {
        if (QUtil.isDebugBuild()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, not only the first one, whenever a pages manager is set.
        pagesManager?.`internal`?.initBackwardsCompat()

        QEvents.broadcastEvent(QEvents.Event.ACTIVITY_STARTED, this)
    }

    fun openAskModalForQuestion(initialQuery: String?) {
        openAskModal(initialQuery, "", "navigationBar")
    }

    fun openAskModalForLink(initialLink: String, source: String) {
        openAskModal("", initialLink, source)
    }

    /**
     * Sends the source, initial_query and initial_link fields to the visible fragment's web view
     * as an askButtonPressed message. If there is no visible controller nothing is sent and
     * questionFromSearch keeps its value for the next resume. A JSON error is logged and nothing
     * is sent.
     */
    private fun openAskModal(initialQuery: String?, initialLink: String?, source: String) {
        val data = JSONObject()
        try {
            data.put("source", source)
            data.put("initial_query", initialQuery)
            data.put("initial_link", initialLink)
            currentlyVisibleFragment?.webViewController?.let {
                questionFromSearch = ""
                it.sendMessageToJavaScript("askButtonPressed", data)
            }
        } catch (je: JSONException) {
            QLog.e(TAG, "Unable to send JS message for opening Ask Question view", je)
        }

    }

    override fun onResume() {

        super.onResume()

        isOnScreen = true
        ageRequirementController.check()

        // The auto-login callback is registered only while the activity is in the foreground;
        // onPause removes it.
        QMessageBroadcaster.register(MessageDict.AUTO_LOGIN_WITH_GOOGLE_ACCOUNT, autoLoginCallback)

        // runs any warming functions that need to occur when activity is foregrounded
        mWebViewWarmers?.values?.forEach { it.runWarmingListenerQueue() }

        // justPaused is shared by all activities. If another activity paused less than 500 ms ago,
        // the app was never reported as backgrounded, so it is not reported as foregrounded
        // either. Clearing the flag afterwards also cancels the pending background report from
        // that pause.
        if (!justPaused) {
            ReadingTimeTracker.onAppForegrounded()
            ApplicationStateLogger.onAppForegrounded()
        }

        justPaused = false

        // Picks up a question delivered through onActivityResult by the search request.
        if ("" != questionFromSearch) {
            openAskModalForQuestion(questionFromSearch)
        }
        val toastManager = QToastManager.getToastManager()
        // Hands the toast queue the current container and fragment, so queued toasts attach to the
        // screen now showing.
        toastManager?.updateToastQueue(toastContainer, currentlyVisibleFragment)

        QClientPerformanceLogger.getInstance().onForegrounded()

        NetworkMonitor.getInstance().notifyActivityStart()
    }

    override fun onPause() {

        super.onPause()

        isOnScreen = false

        // Setting this flag arms the delayed check below; any onResume within the wait clears it
        // again.
        justPaused = true

        QMessageBroadcaster.remove(MessageDict.AUTO_LOGIN_WITH_GOOGLE_ACCOUNT, autoLoginCallback)

        KeyboardUtil.hideKeyboard(this)

        // don't pause page tracking if quora was only minimized briefly. If Quora was onPaused
        // and resumed within BACKGROUND_CLOSE_WAIT_TIME ms, assume the user did not navigate away
        // from our app
        QHandler(TAG).postDelayed(object : QRunnable(TAG) {
            // Runs BACKGROUND_CLOSE_WAIT_TIME ms after the pause. For example, if the pause
            // happens at t=0 and the next activity resumes at t=200, the flag is false by t=500
            // and nothing is logged. With no resume, the app is reported as backgrounded and the
            // session loggers are flushed.
            override fun tryRun() {
                if (justPaused) {
                    justPaused = false
                    QClientPerformanceLogger.getInstance().onBackgrounded()
                    ReadingTimeTracker.onAppBackgrounded()
                    ApplicationStateLogger.onAppBackgrounded()
                    QSpeedLogger.reset()
                    QErrorPageLogger.saveSessionData()
                    QDropOffLogger.recordDirectHomeEvent("user_leave")
                }
            }
        }, BACKGROUND_CLOSE_WAIT_TIME.toLong())

        NetworkMonitor.getInstance().notifyActivityEnd()
        // Every pause ends network activity tracking for this activity, but the monitor is stopped
        // entirely only when the activity is finishing.
        if (isFinishing) {
            NetworkMonitor.getInstance().stopMonitoring()
        }
    }

    override fun onStop() {
        super.onStop()
        // Only the most recent handler passed to addOnStopHandler is called.
        onStopHandler?.onStop()
    }

    override fun onDestroy() {
        // Removes the broadcast callbacks registered in onCreate so they no longer reach this
        // destroyed instance.
        AgeSignalsUtil.onActivityDestroyed(this)
        QMessageBroadcaster.remove(MessageDict.FINISH_QUORA_ACTIVITIES, finishCallback)
        QMessageBroadcaster.remove(MessageDict.RECREATE_ALL_ACTIVITIES, recreateCallback)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver)
        super.onDestroy()
    }

    override fun startActivity(i: Intent) {
        super.startActivity(i)
        // The open animation is applied after every start, and subclasses can change it through
        // overrideActivityOpenAnimation.
        overrideActivityOpenAnimation()
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        overrideActivityOpenAnimation()
    }

    protected open fun overrideActivityOpenAnimation() {
        overridePendingTransition(R.anim.enter_right, R.anim.exit_fade)
    }

    protected open fun overrideActivityCloseAnimation() {
        overridePendingTransition(R.anim.enter_fade, R.anim.exit_right)
    }

    /**
     * Updates the UI state of the container activity.
     *
     * @param containerState     - The UI state that the container activity should be in
     * @param webViewController - The webviewcontroller that will be modifying the state
     */
    abstract fun setContainerUIState(containerState: ContainerUIState, webViewController: QWebViewController)

    open fun updateActionBar() {
        // do nothing by default
    }

    /**
     * Adds an ActivityResultHandler to be called in response to every call of the activity's onActivityResult
     * method.
     *
     * @param handler ActivityResultHandler
     */
    fun addActivityResultHandler(handler: ActivityResultHandler) {
        resultHandlers?.add(handler)
    }

    /**
     * Adds an ActivitResultHandler to be called in response to the activity's onActivityResult method. Once the
     * handler is called back, the result handler is removed.
     *
     * @param requestCode int
     * @param handler     ActivityResultHandler
     */
    fun addOneTimeResultHandler(requestCode: Int, handler: ActivityResultHandler?) {
        // A second handler for the same request code replaces the first, because the SparseArray
        // holds one handler per key.
        oneTimeHandlers?.put(requestCode, handler)
    }

    /**
     * The order is: search results, then speech results, then every persistent handler, then the
     * one-time handler for this code. The one-time handler is removed after it is called, so it
     * runs at most once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RequestCodes.QUESTION_FROM_SEARCH_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                val extras = data?.extras
                questionFromSearch = extras?.getString("questionFromSearch")
            }
        }

        if (requestCode == RequestCodes.SPEECH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val results = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                var voiceText: String? = null
                if (results != null) {
                    // The first recognition result is used as the voice text; the event is
                    // broadcast with null when the extra is absent.
                    voiceText = results[0]
                }
                QEvents.broadcastEvent(QEvents.Event.VOICE_INPUT_COMPLETE, voiceText)
            }
        }

        if (resultHandlers != null) {
            for (handler in resultHandlers!!) {
                handler.onActivityResultCb(requestCode, resultCode, data)
            }
        }

        if (oneTimeHandlers != null && oneTimeHandlers?.get(requestCode) != null) {
            oneTimeHandlers?.get(requestCode)?.onActivityResultCb(requestCode, resultCode, data)
            oneTimeHandlers?.remove(requestCode)
        }
    }

    /**
     * Supports returning data from the dismissal of an Activity. If we expect to get data back from an activity
     * launched from this Activity, then we pass the response code through using this parameter key. The dismiss()
     * function in this class will check the extras of this Activity for a value appended under this key. If there
     * is not a value, then no result is set here.
     */
    open fun dismiss() {
        val intent = intent
        // When the extra is missing, no result is set before finishing.
        val responseCode = intent.getIntExtra(DISMISS_RESULT_CODE_KEY, -1)
        // The -1 default is never used as a result, because setResult runs only when the extra
        // exists.
        if (intent.hasExtra(DISMISS_RESULT_CODE_KEY)) {
            setResult(responseCode)
        }
        finish()
    }

    /**
     * Apply close animation upon finishing the current activity, as setup in res/anim files
     */
    override fun finish() {
        super.finish()
        // The close animation is applied after super.finish, so it also applies to finishes
        // triggered by broadcasts, dismiss and homeMenuItemClicked.
        overrideActivityCloseAnimation()
    }

    /**
     * Returns true once a layer consumes the back press, checking in this order: the full-screen
     * image viewer, then the popover menu, then the pages manager. With an image open, the first
     * back press only hides the image and the pages manager is not asked.
     */
    protected open fun handleBackPressed(usedBackButton: Boolean): Boolean {
        val popoverMenuManager = popoverMenuManager
        return when {
            isImageViewerVisible() -> {
                hideImageViewer()
                true
            }

            popoverMenuManager?.onBackPressed() == true -> {
                true
            }

            pagesManager?.handleBackPressed(usedBackButton) == true -> {
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * When debouncing is on and the event is ignored, it returns true without dispatching, so
     * views never see that touch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        (useDebounceTouch && debounceTouch.ignore(ev)) || super.dispatchTouchEvent(ev)

    override fun onBackPressed() {
        // The platform default runs only when no layer consumed the back press.
        if (!handleBackPressed(true)) {
            super.onBackPressed()
        }
    }

    fun openImage(url: String?, position: JSONObject?, webView: View?) {
        // Opening is skipped when the image position is null.
        if (position == null) {
            return
        }
        fullScreenImageViewer?.openImage(url, position, webView)
    }

    private fun isImageViewerVisible(): Boolean {
        val imageViewer = fullScreenImageViewer
        return imageViewer?.isImageViewerVisible ?: false
    }

    private fun hideImageViewer() {
        fullScreenImageViewer?.hideImageViewer()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The age controller writes its state before super saves the rest of the bundle.
        ageRequirementController.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    open fun shouldUseTransparentStatus(): Boolean = false

    open fun homeMenuItemClicked() {
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        QEvents.broadcastEvent(QEvents.Event.PERMISSIONS_REQUEST_FINISH, requestCode)
    }

    fun showPopoverMenu(data: JSONObject?, webViewController: QWebViewController?) {
        val pkgManager = popoverMenuManager ?: return
        pkgManager.show(data, webViewController)
    }

    /**
     * Method is called when configuration changes, in this case is used to update theme
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The theme cookies are refreshed on every configuration change. The UPDATE_THEME message
        // is sent only when the app follows the device theme. A JSON error returns early, which
        // also skips the language sync below.
        QThemeUtil.setCookies()
        if (QThemeUtil.getUseDeviceTheme()) {
            val data = JSONObject()
            try {
                data.put("theme", Theme.name(QThemeUtil.getTheme()))
                data.put("useDeviceTheme", true)
            } catch (e: JSONException) {
                QLog.e(TAG, "JSON Exception: " + e.message)
                return
            }

            QMessageBroadcaster.handle(MessageDict.UPDATE_THEME, data)
        }
        // The language sync is posted through runOnUiThread and uses the application context.
        runOnUiThread(object : QRunnable(TAG) {
            override fun tryRun() {
                SiloUtils.syncLanguage(Quora.getContext())
            }
        })
    }

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {
        super.onWindowAttributesChanged(attrs)
        QEvents.broadcastEvent(QEvents.Event.WINDOW_ATTRIBUTES_CHANGED, attrs?.softInputMode)
    }

    override fun attachBaseContext(newBase: Context?) {
        // On API 25 and later, a saved language preference replaces the locale in the context the
        // activity attaches to. The configuration comes from the application context's resources,
        // not from newBase.
        val languagePreference = QKeyValueStore.getString("language")
        var base = newBase

        if (SDKVersionUtil.hasNougatMR1() && languagePreference != null) {
            val config = Quora.getContext()?.resources?.configuration
            if (config != null) {
                config.setLocale(Locale(languagePreference))
                base = newBase?.createConfigurationContext(config)
            }
        }

        super.attachBaseContext(base)
    }

    /**
     * Reads the namespace field from the JSON message; optString gives "" when it is absent, which
     * selects the default namespace.
     */
    fun getWebViewWarmer(data: JSONObject): WebViewWarmer? = getWebViewWarmer(data.optString("namespace"))

    fun getWebViewWarmer(namespace: String?): WebViewWarmer? {
        // An invalid namespace falls back to DEFAULT_NAMESPACE, so each call shares a warmer per
        // namespace. Before onCreate the map is null, so a fresh warmer is returned on each call
        // and not kept.
        val rawNamespace = if (QUtil.isValidString(namespace)) namespace else "DEFAULT_NAMESPACE"
        rawNamespace ?: return null
        return mWebViewWarmers?.get(rawNamespace)
            ?: WebViewWarmer(this, rawNamespace).apply {
                mWebViewWarmers?.put(rawNamespace, this)
            }
    }

    fun addOnStopHandler(handler: OnStopHandler?) {
        // Only one stop handler is kept; a later call replaces the earlier one, and null clears
        // it.
        onStopHandler = handler
    }


    /**
     * When the auto-login attempt returns true, nothing more happens here. Otherwise a
     * FullScreenActivity is told the auto-login has finished.
     */
    private val autoLoginCallback = IMessageHandlerCallback { data, _ ->
        if (LoginManager.tryGoogleAutoLogin(this, data.optBoolean("oneTap"), data.optBoolean("forced"))) {
            return@IMessageHandlerCallback
        }

        if (this is FullScreenActivity) {
            this.onAutoLoginFinished()
        }
    }

    /**
     * Registers an OnBackInvokedCallback on newer Android versions so that back gestures route through
     * [QBaseActivity.handleBackPressed] before the OnBackPressedDispatcher.
     * Safe to call for older OS versions as a no-op.
     */
    private fun registerBackHandlerIfNeeded() {
        // Below that version no callback is registered, and back presses reach onBackPressed.
        if (!SDKVersionUtil.hasBaklava()) {
            return
        }

        onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT
        ) {
            // When no layer consumes the gesture, it is handed to the OnBackPressedDispatcher
            // instead of being dropped.
            if (!handleBackPressed(true)) {
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * Implemented by objects that want activity results; both persistent and one-time handlers use
     * this type.
     */
    fun interface ActivityResultHandler {
        fun onActivityResultCb(requestCode: Int, resultCode: Int, data: Intent?)
    }

    interface OnStopHandler {
        fun onStop()
    }

    companion object {

        /**
         * Shared by every activity; the font is read from assets on the first call to getQIconFont
         * and reused afterwards.
         */
        private var qIconFont: Typeface? = null

        @JvmStatic
        fun getQIconFont(context: Context): Typeface? {
            if (qIconFont == null) {
                qIconFont = Typeface.createFromAsset(context.assets, "fonts/q-icons/q-icons.ttf")
            }
            return qIconFont
        }

        private val TAG = QUtil.makeTagName(QBaseActivity::class.java)

        /**
         * for all activities that have this pause/resume functionality
         */
        var justPaused = false
        const val URL_EXTRA = "url"
        const val REFERER_EXTRA = "referer"
        /**
         * Delay in milliseconds between onPause and the background check; a resume inside this
         * window counts as staying in the app.
         */
        const val BACKGROUND_CLOSE_WAIT_TIME = 500
        /**
         * An intent extra read by dismiss() to decide which result code to set before finishing.
         */
        const val DISMISS_RESULT_CODE_KEY = "dismissResponseCode"
    }
}
