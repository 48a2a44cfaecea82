/*
 * A WebView subclass that passes scroll and touch events to registered listeners, can freeze
 * scrolling, reports its first draw once, and can postpone every page load by a delay read from
 * QSettings. Loads enter through loadPage or the loadUrl overrides. When the delay is non-zero,
 * the load is wrapped in a QRunnable and posted on a QHandler, and the view loads about:blank at
 * once. The input connection is wrapped so that backspaces and the null editor action reach the
 * page as key events. The last action mode is held weakly so that finishActionMode can close it
 * later.
 */
package com.caldavia.android.fragments.qwvf

import android.animation.ObjectAnimator
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.ActionMode
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.caldavia.android.R
import com.caldavia.android.experiments.QSettings
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.SDKVersionUtil
import com.caldavia.android.view.QWebviewInterface
import java.lang.ref.WeakReference
import java.util.Locale

class QWebView : android.webkit.WebView, QWebviewInterface {

    interface OnScrollChangedListener {
        fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int)
    }

    interface OnTouchEventListener {
        fun onTouchEvent(e: MotionEvent?, webview: View?)
    }

    interface OnVisibilityChanged {
        fun visibilityChanged(changedView: View, visibility: Int)
    }

    interface OnPaintCallback : QWebviewInterface.OnPaintCallback

    /**
     * Held weakly so an action mode that has ended is not kept alive; finishActionMode does
     * nothing once it has been collected.
     */
    private var actionMode: WeakReference<ActionMode>? = null

    /**
     * The connection last returned by onCreateInputConnection, wrapped when it is non-null;
     * setCaretPos returns false while this is null.
     */
    private var mInputConnection: InputConnection? = null

    private var onVisibilityChangedCallback: QWebView.OnVisibilityChanged? = null

    /**
     * Notified in registration order; unlike touch listeners, the same listener can be added twice
     * here.
     */
    private val onScrollChangedListeners: MutableList<QWebView.OnScrollChangedListener> = ArrayList()

    private val onTouchEventListeners: MutableList<QWebView.OnTouchEventListener> = ArrayList()

    /**
     * While false, overScrollBy, scrollTo and computeScroll skip the base class, so neither the
     * user nor code can move the page.
     */
    private var mScrollable = true

    /**
     * Cleared in onDraw before it is called, so it fires at most once for each setOnPaintCallback.
     */
    private var onPaintCallback: QWebviewInterface.OnPaintCallback? = null

    /** Whether this is a modal's or action view's page of the first generation (view/QWebViewFragment). */
    private var isOverlayView = false

    override fun getScrollPosY(): Int = scrollY

    val isScrollable: Boolean
        get() = mScrollable

    /**
     * Only this constructor applies the themed scrollbar thumb; views built with attributes keep
     * the default unless updateVerticalScrollbarThumbDrawable is called.
     */
    constructor(context: Context) : super(context) {
        updateVerticalScrollbarThumbDrawable()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle)

    fun registerOnScrollChangedListener(l: QWebView.OnScrollChangedListener) {
        onScrollChangedListeners.add(l)
    }

    // The first generation's pages (view/QWebViewFragment) listen through QWebviewInterface.
    override fun registerOnScrollChangedListener(listener: QWebviewInterface.OnScrollChangedListener) {
        // Each call wraps the listener in a new adapter, so registering the same listener twice
        // notifies it twice, and no method here removes it.
        registerOnScrollChangedListener(object : OnScrollChangedListener {
            override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) =
                listener.onScrollChanged(left, top, oldLeft, oldTop)
        })
    }

    override fun registerOnTouchEventListener(listener: QWebviewInterface.OnTouchEventListener) {
        // A fresh adapter is made on every call, so the contains check below never finds a repeat,
        // and removeOnTouchEventListener cannot remove it.
        registerOnTouchEventListener(object : OnTouchEventListener {
            override fun onTouchEvent(e: MotionEvent?, webview: View?) = listener.onTouchEvent(e, webview)
        })
    }

    fun registerOnTouchEventListener(l: QWebView.OnTouchEventListener) {
        // Skips a listener that is already present, so each listener gets each event once.
        if (!onTouchEventListeners.contains(l)) {
            onTouchEventListeners.add(l)
        }
    }

    fun removeOnTouchEventListener(l: QWebView.OnTouchEventListener) {
        if (onTouchEventListeners.contains(l)) {
            onTouchEventListeners.remove(l)
        }
    }

    override fun loadPage(url: String) {
        loadUrl(url)
    }

    override fun loadPage(baseUrl: String?, html: String?) {
        val delayLoad = delayLoadMillis()
        // A null html loads an empty page at once, even when a delay is set; otherwise a non-zero
        // delay blanks the view and defers the load.
        if (delayLoad == 0L || html == null) {
            loadDataWithBaseURL(baseUrl, html ?: "", "text/html", "utf-8", null)
        } else {
            delayLoadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
        }
    }

    private fun delayLoadDataWithBaseURL(
        baseUrl: String?,
        html: String,
        mimeType: String,
        encoding: String,
        historyUrl: String?
    ) {
        delayLoadRunnable(object : QRunnable(TAG) {
            override fun tryRun() {
                loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl)
            }
        })
    }

    override fun loadPage(url: String, headers: Map<String, String>) {
        loadUrl(url, headers)
    }

    fun setUserAgent(userAgent: String?) {
        // A rejected string is only logged, and the previous user agent stays in place.
        if (isInvalidHttpHeaderString(userAgent)) {
            QLog.e(TAG, "Trying to set invalid user agent string $userAgent")
        } else {
            settings.userAgentString = userAgent
        }
    }

    override fun setCaretPos(pos: Int): Boolean {
        // A collapsed selection at pos places the caret there; returns false when no input
        // connection exists yet.
        return mInputConnection != null && mInputConnection!!.setSelection(pos, pos)
    }

    override fun overScrollBy(
        deltaX: Int, deltaY: Int,
        scrollX: Int, scrollY: Int,
        scrollRangeX: Int, scrollRangeY: Int,
        maxOverScrollX: Int,
        maxOverScrollY: Int,
        isTouchEvent: Boolean
    ): Boolean {
        // When scrolling is frozen, the base method is skipped and the scroll offset stays
        // unchanged.
        return if (mScrollable) {
            super.overScrollBy(
                deltaX,
                deltaY,
                scrollX,
                scrollY,
                scrollRangeX,
                scrollRangeY,
                maxOverScrollX,
                maxOverScrollY,
                isTouchEvent
            )
        } else {
            false
        }
    }

    override fun scrollTo(x: Int, y: Int) {
        if (mScrollable) {
            super.scrollTo(x, y)
        }
    }

    fun smoothScrollToTop() {
        // The animator sets scrollY on each frame, which goes through scrollTo, so nothing moves
        // while scrolling is disabled.
        ObjectAnimator.ofInt(this, "scrollY", 0)
            .start()
    }

    override fun computeScroll() {
        if (mScrollable) {
            super.computeScroll()
        }
    }

    override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
        // The base class runs first; listeners then get the same four values.
        super.onScrollChanged(left, top, oldLeft, oldTop)
        for (ml in onScrollChangedListeners) {
            ml.onScrollChanged(left, top, oldLeft, oldTop)
        }
    }

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        // Listeners see every event before the WebView handles it; they cannot consume it or
        // change the return value.
        for (ml in onTouchEventListeners) {
            ml.onTouchEvent(e, this)
        }
        return super.onTouchEvent(e)
    }

    /** Tells the page (the first generation's, or the link viewer's), once, that it has drawn, unless detection stopped first. */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The callback is read and cleared before it is called, so a callback set again from
        // inside onPaint is kept for the next draw.
        val callback = onPaintCallback ?: return
        onPaintCallback = null
        callback.onPaint()
    }

    fun setOnPaintCallback(callback: QWebviewInterface.OnPaintCallback?) {
        // When QPaintDetectionHelper reports that detection is off, the callback is dropped and
        // onDraw reports nothing.
        onPaintCallback = if (QPaintDetectionHelper.isEnabled()) callback else null
    }

    fun stopPaintDetection() {
        onPaintCallback = null
    }

    fun setIsOverlayView(isOverlay: Boolean) {
        isOverlayView = isOverlay
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        onVisibilityChangedCallback?.visibilityChanged(changedView, visibility)
    }

    fun setOnVisibilityChanged(callback: OnVisibilityChanged?) {
        onVisibilityChangedCallback = callback
    }

    fun updateVerticalScrollbarThumbDrawable() {
        // setVerticalScrollbarThumbDrawable exists only from API 29, so older devices keep the
        // default thumb.
        if (SDKVersionUtil.hasQ()) {
            val d = QThemeUtil.getThemeDrawable(context, R.attr.scrollbar)
            super.setVerticalScrollbarThumbDrawable(d)
        }
    }

    /**
     * The setting is in seconds; for example, 0.25 becomes 250 ms. toLong truncates, so values
     * under 0.001 give 0 and loads happen at once.
     */
    fun delayLoadMillis(): Long {
        return (QSettings.DELAY_WEBVIEW_LOADING.floatValue * 1000).toLong()
    }

    override fun loadUrl(url: String) {
        val delayLoad = delayLoadMillis()
        if (delayLoad == 0L) {
            super.loadUrl(url)
        } else {
            delayLoadUrl(url)
        }
    }

    private fun delayLoadUrl(urlStr: String) {
        delayLoadRunnable(object : QRunnable(TAG) {
            override fun tryRun() {
                superLoadUrl(urlStr)
            }
        })
    }

    /**
     * Lets the posted runnable reach WebView.loadUrl directly; calling this class's loadUrl there
     * would check the delay and post again.
     */
    private fun superLoadUrl(url: String) {
        super.loadUrl(url)
    }

    override fun loadUrl(url: String, headers: Map<String, String>) {
        val delayLoad = delayLoadMillis()
        if (delayLoad == 0L) {
            super.loadUrl(url, headers)
        } else {
            delayLoadUrl(url, headers)
        }
    }

    private fun delayLoadUrl(url: String, headers: Map<String, String>) {
        delayLoadRunnable(object : QRunnable(TAG) {
            override fun tryRun() {
                superLoadUrl(url, headers)
            }
        })
    }

    /**
     * Reached only through the delayed path. A single key or value with CR, LF or NUL cancels the
     * whole load after it is logged.
     */
    private fun superLoadUrl(url: String, headers: Map<String, String>) {
        for (key in headers.keys) {
            val value = headers[key]
            if (isInvalidHttpHeaderString(key) || isInvalidHttpHeaderString(value)) {
                val errorMessage = String.format(
                    Locale.US,
                    "Trying to load %s with invalid HTTP header: {%s, %s}",
                    url,
                    key,
                    value
                )
                QLog.e(TAG, errorMessage)
                return
            }
        }
        super.loadUrl(url, headers)
    }

    private fun delayLoadRunnable(r: QRunnable) {
        delayLoadRunnable(true, r)
    }

    /**
     * Posts [r] after the configured load delay, optionally clearing the current page first.
     */
    fun delayLoadRunnable(useClearUrl: Boolean, r: QRunnable?) {
        // The delay is read again here. The runnable is posted before about:blank loads, so the
        // blank page shows during the wait and is replaced when the runnable runs.
        val delay = delayLoadMillis()
        val h = QHandler(TAG)
        if (r != null) {
            h.postDelayed(r, delay)
        }
        if (useClearUrl) {
            super.loadUrl("about:blank")
        }
        // Each call turns remote debugging of web contents on for a debuggable app and off
        // otherwise; this setting is static and covers every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs)
        if (connection != null) {
            // Every non-null connection is wrapped, so the key-event translation in
            // RichTextInputConnection applies to all IME input.
            mInputConnection = RichTextInputConnection(connection, true)
            return mInputConnection as QWebView.RichTextInputConnection
        } else {
            mInputConnection = connection
            return connection
        }
    }

    /** Ends the text selection's action mode, if one is open (the first generation's content screen, on leaving). */
    fun finishActionMode() {
        // Does nothing if no action mode has started or if the reference has been cleared.
        actionMode?.get()?.finish()
    }

    private fun setActionMode(am: ActionMode) {
        actionMode = WeakReference(am)
    }

    override fun startActionMode(callback: ActionMode.Callback?): ActionMode? {
        // Both overloads record a non-null mode so that finishActionMode can close it.
        val am = super.startActionMode(callback)
        if (am != null) {
            setActionMode(am)
        }
        return am
    }

    override fun startActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        val am = super.startActionMode(callback, type)
        if (am != null) {
            setActionMode(am)
        }
        return am
    }

    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        try {
            super.evaluateJavascript(script, resultCallback)
        } catch (e: IllegalStateException) {
            // On IllegalStateException, the script runs as a javascript: URL through superLoadUrl,
            // which skips the load delay; resultCallback is not called on this path.
            superLoadUrl("javascript:$script")
        }
    }

    fun setScrollable(value: Boolean) {
        mScrollable = value
        // Disabling scrolling also hides both scrollbars; enabling it again does not turn them
        // back on.
        if (!value) {
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
        }
    }

    /**
     * Rejects strings containing line breaks or NUL characters, which are not allowed in HTTP headers.
     */
    private fun isInvalidHttpHeaderString(string: String?): Boolean {
        // Null counts as valid, so a null user agent or a null header value passes.
        if (string == null) {
            return false
        }
        return string.contains("\n") || string.contains("\r") || string.contains("\u0000")
    }

    fun registerBackgroundColor(color: Int) {
        // Stored in the companion object, so the value is shared by every instance; it starts as
        // INVALID_COLOR.
        registeredBackgroundColor = color
    }

    /**
     * Turns backspace deletions and the null editor action into key events.
     */
    private inner class RichTextInputConnection(
        inputConnection: InputConnection,
        mutable: Boolean
    ) : InputConnectionWrapper(inputConnection, mutable) {
        override fun deleteSurroundingText(leftLength: Int, rightLength: Int): Boolean {
            // A deletion only before the cursor becomes leftLength DEL down/up pairs; for example,
            // (3, 0) sends three pairs. Non-short-circuit `and` sends every event and returns
            // false if any send fails.
            if (rightLength == 0) {
                var res = true
                for (i in 0 until leftLength) {
                    res = res and sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    res = res and sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
                }
                return res
            }

            return super.deleteSurroundingText(leftLength, rightLength)
        }

        override fun performEditorAction(id: Int): Boolean {
            // IME_NULL finishes composition, then sends an ENTER key-down and returns true; other
            // actions go to the wrapped connection.
            return if (id == EditorInfo.IME_NULL) {
                super.finishComposingText()
                sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                return true
            } else {
                super.performEditorAction(id)
            }
        }
    }

    companion object {
        private val TAG = QUtil.makeTagName(QWebView::class.java)

        const val INVALID_COLOR = -2

        var registeredBackgroundColor = INVALID_COLOR
    }
}
