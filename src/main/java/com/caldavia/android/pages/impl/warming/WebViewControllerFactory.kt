/*
 * Supplies web view controllers to callers, either by inflating a fresh one or by handing out a
 * pre-warmed controller keyed by namespace and subdomain, and then loads HTML into it with the
 * theme's CSS class applied. Warming flows through three maps: setHtmlHead registers head HTML for
 * a key, initializeAndWarmQWVF builds a controller for that key, and the controller's warm
 * callback passes it to the oldest waiting listener or parks it in the ready queue. Released
 * controllers that carry a warming key go back into that queue through recycle; all others are
 * destroyed. A file cache under the app's files directory holds prefetched page HTML per URL path.
 * It is written on an IO coroutine and read back, then deleted, by loadCachedContent.
 */
package com.caldavia.android.pages.impl.warming

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewParent
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.caldavia.android.Quora
import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.qwvf.ControllerInitArgs
import com.caldavia.android.fragments.qwvf.QWebView
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.model.QHost
import com.caldavia.android.networking.QRequest
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.util.JSRunner
import com.caldavia.android.util.LazyStringBuilder
import com.caldavia.android.util.MemoryUtil
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.URLConnection
import java.util.ArrayDeque
import java.util.Deque
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every controller built here uses the activity as its inflater context and theme source. All maps
 * belong to this instance, so warmed controllers are not shared between factories.
 */
class WebViewControllerFactory constructor(private val qba: QBaseActivity) {
    /**
     * Ready warmed controllers per warming key, taken oldest first with pollFirst.
     * NUM_WARMED_CONTROLLERS limits only creation in initializeAndWarmQWVF; recycle can add more
     * controllers beyond that limit.
     */
    private val warmedControllersMap: HashMap<String, Deque<QWebViewController>> = HashMap()
    /**
     * Head HTML per warming key, filled only by setHtmlHead. initializeAndWarmQWVF refuses to warm
     * a key that has no entry here.
     */
    private val warmingHeads: HashMap<String, String> = HashMap()
    /**
     * Listeners waiting for a warmed controller per key, served in arrival order as controllers
     * finish warming.
     */
    private val warmingListenersMap: HashMap<String, Deque<OnControllerAvailable>> = HashMap()
    /**
     * URL-to-controller map where the first controller stored for a URL is kept; see
     * cacheWebviewController.
     */
    private val webviewControllerCache: HashMap<String, QWebViewController> = HashMap()
    private val tag = WebViewControllerFactory::class.java.simpleName
    /**
     * Matches the opening body tag up to, but not including, its '>'. It is used only to test
     * whether the tag already has a class attribute. It needs a space after "<body", so a bare
     * "<body>" does not match.
     */
    private val bodyPattern: Pattern = Pattern.compile("<body [^>]*")
    /**
     * Group 1 holds the attributes before class=" and group 2 holds class=" itself, so the
     * replacement can insert the theme class right after the opening quote.
     */
    private val bodyClassPattern: Pattern = Pattern.compile("<body ([^>]*)(class=\")")

    /**
     * Callback that receives a ready controller. It may run synchronously inside the requesting
     * call or later from a warm callback.
     */
    interface OnControllerAvailable {
        fun onAvailable(controller: QWebViewController)
    }
    /**
     * Null or empty html, or the "full_html" namespace, leads to a freshly inflated controller.
     * Otherwise the html is treated as body content and pushed by JS into a warmed controller. For
     * example, namespace "feed" with subdomain "www" uses the key "feed_www". The listener is only
     * called after the html has been handed to the web view.
     */
    fun getControllerWhenAvailable(
        html: String? = "",
        namespace: String = "DEFAULT_NAMESPACE",
        url: String = "",
        listener: OnControllerAvailable,
        makeAvailableBeforeInflate: Boolean = false
    ) {
        if (html.isNullOrEmpty() || namespace == "full_html") {
            inflateController(url, html, listener, makeAvailableBeforeInflate)
        } else {
            getWarmedControllerWhenAvailable(namespace, QHost.subdomain(), object : OnControllerAvailable {
                override fun onAvailable(controller: QWebViewController) {
                    loadHtmlIntoWebView(controller, url, html, true, listener)
                }
            })
        }
    }

    /**
     * Hands out the oldest ready controller at once, or queues the listener, and in both cases
     * then tries to warm a replacement. If no head is registered for the key, the queued listener
     * waits until a later request for the same key arrives after setHtmlHead.
     */
    private fun getWarmedControllerWhenAvailable(
        namespace: String,
        subdomain: String,
        listener: OnControllerAvailable
    ) {
        val warmingKey = getWarmingKey(namespace, subdomain)
        val deque = warmedControllersMap[warmingKey]
        val controller = deque?.pollFirst()

        if (controller != null) {
            listener.onAvailable(controller)
        } else {
            warmingListenersMap.getOrPut(warmingKey) { ArrayDeque() }.add(listener)
        }

        initializeAndWarmQWVF(warmingKey)
    }

    /**
     * When html is present, the controller is marked as requesting warming, and the html is loaded
     * as a full document once it reports warmed; loadHtmlIntoWebView then calls the listener. In
     * that case makeAvailableBeforeInflate has no effect.
     */
    private fun inflateController(url: String, html: String?, listener: OnControllerAvailable, makeAvailableBeforeInflate: Boolean = false) {
        val args = ControllerInitArgs().apply { this.url = url }
        val controller = QWebViewController(null)
        controller.qBaseActivity = qba

        if (!html.isNullOrEmpty()) {
            args.requestedWarming = true
            controller.onWarmedListener = object : QWebViewController.OnWarmedListener {
                override fun onWarmed() {
                    loadHtmlIntoWebView(controller, url, html, false, listener)
                }
            }
        }
        controller.initArgs = args
        // This condition and the one after onControllerCreateView are mutually exclusive, so
        // without html the listener fires exactly once. On this early path it fires before
        // onControllerCreateView has run.
        if(html.isNullOrEmpty() && makeAvailableBeforeInflate) {
            // For controllers without html, before the view is created.
            controller.createEarlyWebView(url)
            listener.onAvailable(controller)
        }
        val inflater: LayoutInflater = LayoutInflater.from(qba)
        // Setup WebViewController
        controller.onControllerCreateView(inflater, null)

        if(html.isNullOrEmpty() && !makeAvailableBeforeInflate) {
            // For controllers without html, after the view is created.
            listener.onAvailable(controller)
        }
    }

    /**
     * Builds the key from the payload's namespace, defaulting to "DEFAULT_NAMESPACE", and the
     * given subdomain. A later call for the same key overwrites the head. Storing a head does not
     * start warming by itself.
     */
    fun setHtmlHead(data: QJSONObject, subdomain: String) {
        val namespace = data.optString("namespace", "DEFAULT_NAMESPACE")
        val warmingKey = getWarmingKey(namespace, subdomain)
        warmingHeads[warmingKey] = data.optString("html")
    }

    /**
     * Takes a full warming key such as "feed_www", not a bare namespace.
     */
    fun getWarmedHead(warmingHeadKey: String?) : String? {
        return warmingHeads[warmingHeadKey]
    }

    /**
     * Builds at most one controller per call, and only while the key has fewer than
     * NUM_WARMED_CONTROLLERS (1) ready controllers. Controllers that are still warming are not
     * counted.
     */
    private fun initializeAndWarmQWVF(warmingHeadKey: String) {
        val deque = warmedControllersMap[warmingHeadKey]
        if (warmingHeadKey != "full_html" && getWarmedHead(warmingHeadKey) == null) return
        if (deque == null || deque.size < NUM_WARMED_CONTROLLERS) {
            val qwvc = QWebViewController(null)
            val args = ControllerInitArgs().apply {
                hasCachedHtml = true
                requestedWarming = true
                this.warmingHeadKey = warmingHeadKey
            }

            qwvc.qBaseActivity = qba
            // Once warmed, the controller goes straight to a waiting listener or into the ready
            // queue.
            qwvc.onWarmedListener = object: QWebViewController.OnWarmedListener {
                override fun onWarmed() {
                    onWarmWebViewAvailable(warmingHeadKey, qwvc)
                }
            }

            qwvc.initArgs = args

            val inflater: LayoutInflater = LayoutInflater.from(qba)
            // Setup WebViewController
            qwvc.onControllerCreateView(inflater, null)
        }
    }

    /**
     * Synchronized on the factory instance; it is reached from warm callbacks and from recycle.
     * For example, with one listener queued for "feed_www", that listener receives qwvc, and
     * initializeAndWarmQWVF then sees no ready controller and starts another. With no listener
     * queued, qwvc is parked for the next request.
     */
    @Synchronized
    private fun onWarmWebViewAvailable(warmingHeadKey: String, qwvc: QWebViewController) {
        val deque = warmingListenersMap[warmingHeadKey]

        if (deque != null && deque.size > 0) {
            val available = deque.pollFirst()
            available?.onAvailable(qwvc)
            initializeAndWarmQWVF(warmingHeadKey)
        } else {
            warmedControllersMap.getOrPut(warmingHeadKey) { ArrayDeque() }.add(qwvc)
        }
    }

    /**
     * Hides the loading view and sets the URL. It then loads immediately, or through the web
     * view's delayed runnable when delayLoadMillis is non-zero. The listener is called right away
     * either way, so after a delay the caller can hold the controller before its content is
     * loaded.
     */
    internal fun loadHtmlIntoWebView(
        controller: QWebViewController,
        url: String,
        html: String,
        htmlIsBody: Boolean,
        listener: OnControllerAvailable?
    ) {
        QLog.i(TAG, "loadHtmlIntoWebView url: $url\nhtml length: ${html.length}")

        val availableMemory = MemoryUtil.getAvailableMemory()
        controller.setLoadingViewVisible(false)

        controller.url = url
        val webview: QWebView? = controller.webview
        if (webview != null) {
            if (webview.delayLoadMillis() == 0L) {
                loadHtmlIntoWebViewInner(controller, url, html, htmlIsBody)
            } else {
                webview.delayLoadRunnable(true, object : QRunnable(tag) {
                    @Throws(Exception::class)
                    public override fun tryRun() {
                        loadHtmlIntoWebViewInner(controller, url, html, htmlIsBody)
                    }
                })
            }
        } else {
            loadHtmlIntoWebViewInner(controller, url, html, htmlIsBody)
        }

        listener?.onAvailable(controller)
    }

    /**
     * In body mode, the body is replaced by JS and the theme class is added by JS. In document
     * mode, the theme class is first written into the body tag text. If that returns null, the raw
     * html is loaded and the class is added by JS afterwards. Both modes then set the background
     * and call onPageShow when the page is ready.
     */
    private fun loadHtmlIntoWebViewInner(
        controller: QWebViewController,
        url: String,
        html: String,
        htmlIsBody: Boolean
    ) {
        if (htmlIsBody) {
            controller.invokeJavaScriptNoBuffer(
                JSRunner.getJSToUpdateHtmlBody(html)
            )
            addThemeUsingJS(controller)
        } else {
            val themedHtml = addThemeToHtml(html)
            if (themedHtml != null) {
                loadDataWithBaseURL(controller, url, themedHtml)
            } else {
                loadDataWithBaseURL(controller, url, html)
                addThemeUsingJS(controller)
            }
        }
        val webview: QWebView? = controller.webview
        webview?.setBackgroundColor(QThemeUtil.getThemeColor(qba, R.attr.color_bg_white))
        controller.addOnReadyListener(object : QWebViewController.OnReadyListener {
            override fun onReady() {
                controller.onPageShow()
            }
        })
        // Script elements that arrive as body content are run here by hand: external ones are
        // re-added to the head so they load, and inline ones are evaluated. A synthetic load event
        // then lets page code that waits for load proceed.
        if (htmlIsBody) {
            val js = LazyStringBuilder().apply {
                append(
                    """var scripts = Array.prototype.slice.call(document.body.getElementsByTagName("script"));
    for (var i = 0; i < scripts.length; i++) {
        if (scripts[i].src != "") {
            var tag = document.createElement("script");
            tag.src = scripts[i].src;
            document.getElementsByTagName("head")[0].appendChild(tag);
        }
        else {
            eval(scripts[i].innerHTML);
        }
    }
 dispatchEvent(new Event('load'));"""
                )
            }
            controller.invokeJavaScriptNoBuffer(js)
        }
    }

    /**
     * Only OutOfMemoryError is caught and logged; in that case the web view keeps whatever it
     * showed before.
     */
    private fun loadDataWithBaseURL(controller: QWebViewController, url: String, html: String) {
        try {
            controller.webview?.loadDataWithBaseURL(url, html, "text/html", null, null)
        } catch (e: OutOfMemoryError) {
            QLog.e(TAG, "OutOfMemoryError in loadDataWithBaseURL", e)
        }
    }

    /**
     * Adds the theme's CSS class through JS once the content is in place.
     */
    private fun addThemeUsingJS(controller: QWebViewController) {
        val js = LazyStringBuilder().apply {
            append(JSRunner.getJSToAppendCSSClass(QThemeUtil.getCssClassForTheme()))
        }
        controller.invokeJavaScriptNoBuffer(js)
    }

    /**
     * With theme class T, `<body id="a" class="x">` becomes `<body id="a" class="T x">`, and
     * `<body id="a">` becomes `<body class="T" id="a">`. It returns null when no matching body tag
     * exists, including a bare "<body>", or when memory runs out.
     */
    private fun addThemeToHtml(html: String): String? {
        try {
            val m: Matcher = bodyPattern.matcher(html)
            if (m.find()) {
                val resultMatcher = m.toMatchResult()
                val body = resultMatcher.group()
                return if (body.contains("class=")) {
                    val replacementString =
                        "<body \$1\$2" + QThemeUtil.getCssClassForTheme() + " "
                    bodyClassPattern.matcher(html).replaceFirst(replacementString)
                } else {
                    html.replaceFirst(
                        "<body",
                        "<body class=\"" + QThemeUtil.getCssClassForTheme() + "\""
                    )
                }
            }
            QLog.e(TAG, "Could not find body in html!: $html")
        } catch (e: OutOfMemoryError) {
            QLog.e(TAG, "OutOfMemoryError in addThemeToHtml", e)
        }
        return null
    }

    /**
     * Detaches the controller without destroying it and drops its "systemVolumeChanged"
     * registration. A controller created with a warming key is reset, scrolled to the top, and fed
     * back through onWarmWebViewAvailable to a waiter or the ready queue; any other controller is
     * destroyed.
     */
    fun recycle(webviewController: QWebViewController) {
        destroy(webviewController, false)
        webviewController.properties.registeredMessages.remove("systemVolumeChanged")
        val initArgs = webviewController.initArgs
        val warmingHeadKey = initArgs?.warmingHeadKey
        if (warmingHeadKey != null) {
            webviewController.resetNativeStateForWebview()
            webviewController.resetFlags()
            val webview = webviewController.webview
            if (webview != null) {
                webview.scrollY = 0
                onWarmWebViewAvailable(warmingHeadKey, webviewController)
            }
        } else {
            webviewController.onControllerDestroy()
        }
    }

    /**
     * Removes the view from its parent ViewGroup and clears qwvf. recycle passes false so the
     * controller stays usable.
     */
    fun destroy(webviewController: QWebViewController, callOnControllerDestroy: Boolean) {
        webviewController.onControllerDetached()
        val view = webviewController.view
        val parent: ViewParent? = view?.parent
        if (parent != null) {
            if (parent is ViewGroup) {
                parent.removeView(view)
            }
        }
        webviewController.qwvf = null

        if (callOnControllerDestroy) {
            webviewController.onControllerDestroy()
        }
    }

    /**
     * A null controller is ignored. Only root-container controllers that requested warming are
     * recycled; recycle still destroys any of them that has no warming key.
     */
    fun recycleOrDestroy(webViewController: QWebViewController?) {
        if (webViewController == null) {
            return
        }
        if (webViewController.containerType == ContainerType.CT_ROOT && webViewController.isRequestedWarming) {
            recycle(webViewController)
        } else {
            destroy(webViewController, true)
        }
    }

    fun getCachedWebViewController(url: String?): QWebViewController? {
        if (url == null) return null
        return webviewControllerCache[url]
    }

    /**
     * A controller with a null URL is not cached, and an existing entry for the URL is never
     * replaced.
     */
    fun cacheWebviewController(webviewController: QWebViewController) {
        val url = webviewController.url ?: return
        if (!webviewControllerCache.containsKey(url)) {
            webviewControllerCache[url] = webviewController
        }
    }
    fun clearCachedWebviewControllers() {
        webviewControllerCache.clear()
    }
    fun clearCachedWebviewController(url: String) {
        webviewControllerCache.remove(url)
    }

    /**
     * Null html with makeAvailableBeforeInflate set to true means the listener runs after
     * createEarlyWebView but before onControllerCreateView. Loading therefore starts before the
     * view exists. The referrer is applied only when it is non-empty.
     */
    fun startLoadingFirstWebview(
        url: String,
        willShowSoon: Boolean,
        quoraReferrer: String?,
        onReadyListener: QWebViewController.OnReadyListener?
    ) {
        getControllerWhenAvailable(null, "", url, object : WebViewControllerFactory.OnControllerAvailable {
            override fun onAvailable(controller: QWebViewController) {
                controller.setWillShowSoon(willShowSoon)

                if(!quoraReferrer.isNullOrEmpty())
                    controller.referer = quoraReferrer

                cacheWebviewController(controller)
                onReadyListener?.let {
                    controller.addOnReadyListener(onReadyListener)
                }
                controller.startLoading()
            }
        }, true)
    }

    /**
     * Returns true only when GET preloading is enabled, the cache folder exists, and the file for
     * this URL exists, is not empty (a fetch still running or failed leaves it so) and is at most
     * 15 minutes old.
     */
    fun shouldLoadCachedContent(qwvc: QWebViewController): Boolean {
        val preloadTabsManager = qwvc.quoraActivity?.preloadTabsManager ?: return false
        if (!preloadTabsManager.shouldPreloadWithGetRequest())
            return false

        // Check if cache folder is there. Load content from there if so.
        val cacheDir = Quora.getContext()?.let { File(it.filesDir, HTML_CACHE_DIR_NAME) }

        // A null context makes cacheDir null, which passes this test. It then fails at the
        // cachedFile null check below.
        if (cacheDir?.exists() == false) {
            return false
        }

        val url = qwvc.url
        if (url != null) {
            val cachedFile = cacheDir?.let { File(it, getCachedHtmlFileName(url)) }
            if (cachedFile == null || !cachedFile.exists() || cachedFile.length() == 0L || cachedFileExpired(cachedFile)) {
                return false
            } else {
                return true // If the cache hasn't expired, load the previously fetched html
            }
        } else {
            return false
        }
    }

    /**
     * With no context, this returns without loading anything. A missing directory, URL or file
     * falls back to startLoading. Age and emptiness are not rechecked here, so that is left to
     * shouldLoadCachedContent.
     */
    fun loadCachedContent(qwvc: QWebViewController) {
        // Check if cache folder is there. Load content from there if so.
        val cacheDir = Quora.getContext()?.let { File(it.filesDir, HTML_CACHE_DIR_NAME) } ?: return
        val url = qwvc.url
        if (!cacheDir.exists() || url == null) {
            qwvc.startLoading()
        } else {
            val file = File(cacheDir, getCachedHtmlFileName(url))

            if (!file.exists()) {
                qwvc.startLoading()
            } else {
                // The file is read and then deleted on an IO thread, so each cached copy is used
                // at most once. Loading then happens on the main thread as a full document, which
                // lets the theme be injected into the body tag.
                CoroutineScope(Dispatchers.IO).launch {
                    // Read the file
                    val htmlBytes = ByteArray(file.length().toInt())
                    val fileInputStream = FileInputStream(file)
                    try {
                        fileInputStream.read(htmlBytes)
                    } catch (e: IOException) {
                        QLog.e(TAG, e.toString())
                    } finally {
                        fileInputStream.close()
                    }
                    // Delete the file
                    try {
                        file.delete()
                    } catch (e: IOException) {
                        QLog.e(TAG, e)
                    }
                    // Kotlin's String(ByteArray) decodes UTF-8, matching the toByteArray() used
                    // when the file was written.
                    val html = String(htmlBytes)

                    withContext(Dispatchers.Main) {
                        // Load the content into web view
                        loadHtmlIntoWebView(qwvc, url, html, false, null)
                        QLog.i(
                            TAG,
                            String.format(
                                "Loaded html from %s to webview with url %s.",
                                file.absolutePath,
                                url
                            )
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Warming builds at most one ready controller per key, although recycle may add more.
         */
        private const val NUM_WARMED_CONTROLLERS = 1
        private const val HTML_CACHE_DIR_NAME = "html_cache"
        /**
         * 15 × 60 × 1000 = 900,000 ms.
         */
        private const val CACHE_DURATION_MILLISECONDS = 15 * 60 * 1000
        internal val TAG = QUtil.makeTagName(
            WebViewControllerFactory::class.java
        )

        /**
         * For example, namespace "DEFAULT_NAMESPACE" and subdomain "www" give
         * "DEFAULT_NAMESPACE_www".
         */
        private fun getWarmingKey(namespace: String, subdomain: String): String {
            return "${namespace}_$subdomain"
        }

        /**
         * Tries to fetch HTML from [url], and store it in a file.
         */
        fun saveUrlDataToFileWithCompletion(
            url: String?,
            completion: (() -> Unit)? = null
        ) {
            // A blank URL or a missing context returns without calling completion.
            if (url.isNullOrBlank()) return
            val cacheDir = Quora.getContext()?.let { File(it.filesDir, HTML_CACHE_DIR_NAME) } ?: return
            if (!cacheDir.exists()) {
                cacheDir.mkdir()
            }

            val file = File(cacheDir, getCachedHtmlFileName(url))
            // A file modified within the last 60,000 ms counts as fresh, and completion then runs
            // synchronously on the caller's thread. This includes an empty file left by a fetch
            // that is still running or that failed.
            if (file.exists() && System.currentTimeMillis() - file.lastModified() <= 60000) {
                completion?.invoke()
                return
            }
            // The empty file exists while the fetch runs, so shouldLoadCachedContent sees length 0
            // and declines it. Completion later runs on the main thread whether or not the write
            // succeeded.
            file.createNewFile()

            CoroutineScope(Dispatchers.IO).launch {
                val result = saveUrlDataToFileInner(url, file)
                withContext(Dispatchers.Main) {
                    if (result) {
                        QLog.i(
                            TAG,
                            String.format("Wrote data from %s to %s.", url, file.absolutePath)
                        )
                    } else {
                        QLog.w(
                            TAG,
                            String.format(
                                "Unable to write data from %s to %s.",
                                url,
                                file.absolutePath
                            )
                        )
                    }
                    completion?.invoke()
                }
            }
        }

        /**
         * Sends a GET with the "qprefetch" header plus QRequest's headers, through Firebase
         * Performance instrumentation. Each line is appended followed by '\n', so CRLF becomes LF
         * and the text always ends in a newline. It returns false on any exception or if the space
         * check fails, leaving the file untouched in both cases.
         */
        internal fun saveUrlDataToFileInner(url: String, file: File): Boolean {
            return try {
                QLog.i(TAG, "Making GET request to $url")
                val connection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as URLConnection
                connection.setRequestProperty("qprefetch", "1")
                QRequest.setHeaders(connection)
                val inputStream = connection.getInputStream()
                val rd = BufferedReader(InputStreamReader(inputStream))
                val sb = StringBuffer()
                var line: String?
                rd.use { reader ->
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line).append('\n')
                    }
                }
                val html = sb.toString()
                val htmlBytes = html.toByteArray()
                if (!checkForAvailableCacheSpace(htmlBytes.size.toLong())) {
                    return false
                }
                // FileOutputStream recreates the file if checkForAvailableCacheSpace deleted the
                // empty placeholder for this URL.
                FileOutputStream(file).use { outputStream ->
                    // Write the html to a file
                    outputStream.write(html.toByteArray())
                }
                true
            } catch (e: Exception) {
                QLog.e(TAG, e.toString())
                false
            }
        }

        /**
         * cached html file name is based off of the pathname of the [url]
         */
        private fun getCachedHtmlFileName(url: String): String {
            var pathname = URL(url).path
            if (pathname.endsWith("/")) {
                pathname = pathname.substring(0, pathname.length-1)
            }
            pathname = pathname.trimStart('/').replace('/', '_')
            return String.format("%s.txt", if (pathname.isEmpty()) "feed" else pathname)
        }

        /**
         * Compares against the free space of the volume that holds the cache directory. If that is
         * not enough, files are deleted oldest first, and each iteration rechecks so deleting
         * stops once enough space is free. The final check decides the result.
         */
        private fun checkForAvailableCacheSpace(numberOfBytesNeeded: Long): Boolean {
            val context = Quora.getContext() ?: return false
            val dir = File(context.filesDir, HTML_CACHE_DIR_NAME)
            if (numberOfBytesNeeded <= dir.getFreeSpace()) {
                return true
            }
            // Try to delete cached files from oldest to newest.
            val files = dir.listFiles()
            if (files != null) {
                files.sortedWith(compareBy { it.lastModified() }).forEach {
                    if (numberOfBytesNeeded <= dir.getFreeSpace()) {
                        return@forEach
                    }
                    it.delete()
                }
            }
            return numberOfBytesNeeded <= dir.getFreeSpace()
        }

        /**
         * Strictly older than 900,000 ms counts as expired. For example, a file modified 900,001
         * ms ago is expired, and one modified exactly 900,000 ms ago is not.
         */
        private fun cachedFileExpired(cacheFile: File): Boolean {
            return System.currentTimeMillis() - cacheFile.lastModified() > CACHE_DURATION_MILLISECONDS
        }
    }
}
