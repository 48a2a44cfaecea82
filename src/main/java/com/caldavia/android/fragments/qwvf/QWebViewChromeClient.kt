/*
 * Handles fullscreen video, load progress, console messages, the video poster and file choosing
 * for the page of a QWebViewController. Showing a custom view saves and unlocks the activity's
 * requested orientation, freezes web view scrolling, and lays the view over the window. Hiding it
 * undoes each step and tells WebView through the saved callback. fullscreenView and
 * customViewCallback carry that state from the show call to the hide call.
 */
package com.caldavia.android.fragments.qwvf

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.caldavia.android.util.FileChooserUtil
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QUtil

class QWebViewChromeClient(val webViewController: QWebViewController) : WebChromeClient() {
    /**
     * Non-null only while a custom view is shown; onHideCustomView returns at once when it is
     * null.
     */
    private var fullscreenView: View? = null
    private var customViewCallback: CustomViewCallback? = null
    /**
     * Set only when onShowCustomView has an activity; it starts at 0.
     */
    private var originalOrientation = 0

    override fun onHideCustomView() {
        if (fullscreenView == null) {
            return
        }
        val parent = fullscreenView!!.parent

        if (parent is ViewGroup) {
            parent.removeView(fullscreenView)
        }

        fullscreenView = null
        webViewController.setNativeVideoFullscreen(false)
        val activity = webViewController.activity
        // Re-enable scrolling of the web view after a short delay
        QHandler(TAG).postDelayed(object : QRunnable(TAG) {
            override fun tryRun() {
                val webview = webViewController.webview
                webview?.setScrollable(true)
            }
        }, 500)
        if (activity != null) {
            activity.requestedOrientation = originalOrientation
        }
        if (customViewCallback != null) {
            // WebView is told the view is gone only after the view has been removed and the
            // orientation restored.
            customViewCallback!!.onCustomViewHidden()
        }
        customViewCallback = null
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // A second show while one is active first hides the previous view, so its callback is
        // still notified.
        if (fullscreenView != null) {
            onHideCustomView()
        }
        fullscreenView = view

        val activity = webViewController.activity
        if (activity != null) {
            originalOrientation = activity.requestedOrientation
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        customViewCallback = callback

        // Frozen so the page under the fullscreen view does not move; onHideCustomView enables it
        // again.
        webViewController.webview?.setScrollable(false)

        if (activity != null) {
            val window = activity.window

            window?.addContentView(
                view,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
            )
        }
        webViewController.setNativeVideoFullscreen(true)
    }

    override fun onProgressChanged(view: WebView, progress: Int) {
        // Ignored when the controller has no pageLoadMonitor.
        webViewController.pageLoadMonitor?.updateProgress(progress)
    }

    override fun getDefaultVideoPoster(): Bitmap? {
        if (QWebViewController.posterBitmap == null) {
            // Small placeholder poster, created once and shared.
            QWebViewController.posterBitmap = Bitmap.createBitmap(
                10,
                10,
                Bitmap.Config.ARGB_8888
            )
        }
        return QWebViewController.posterBitmap
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        QLog.i("$TAG console", consoleMessage.message())
        // Every message is logged and reported as handled, whether or not a console view exists.
        val consoleOutput = webViewController.consoleOutput ?: return true

        // Output keeps growing only while it holds under 300 characters or is visible; hidden
        // output stops at about that size.
        if (consoleOutput.length() < 300 || consoleOutput.visibility == View.VISIBLE) {
            consoleOutput.append(consoleMessage.message() + "\n")
            val containerHeight = consoleOutput.height
            val textHeight = consoleOutput.lineCount * consoleOutput.lineHeight
            // For example, 20 lines of 30 px in a 400 px view gives 600 > 400, so scrollY becomes
            // 200 and the last lines show.
            if (containerHeight < textHeight) {
                consoleOutput.scrollY = textHeight - containerHeight
            } else {
                consoleOutput.scrollY = 0
            }
        }
        return true
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        val intent = fileChooserParams.createIntent()
        // Multiple selection is allowed only when the page asked for MODE_OPEN_MULTIPLE.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
        if (webViewController.baseActivity == null) {
            // Returning false reports the chooser as not handled, and filePathCallback is not
            // kept.
            return false
        }
        webViewController.baseActivity?.let {
            FileChooserUtil.showFileChooser(
                it,
                intent,
                fileChooserParams,
                object : FileChooserUtil.FileChooserCallback {
                    override fun onReceiveValue(paths: Array<Uri>) {
                        // The picked URIs go back to the page unchanged.
                        filePathCallback.onReceiveValue(paths)
                    }
                })
        }
        return true
    }

    companion object {
        private val TAG = QUtil.makeTagName(QWebViewChromeClient::class.java)
    }
}
