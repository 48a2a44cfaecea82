package com.caldavia.android.fragments.qwvf

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.caldavia.android.fragments.QbfStates
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QShareContent
import com.caldavia.android.silos.SiloUtils
import com.caldavia.android.util.CloudflareChallengeUtil
import com.caldavia.android.util.ExternalUrlIntentUtil
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * WebViewClient that keeps Quora pages inside the webview, opens external urls outside of it,
 * serves intercepted local files and reports load errors to the [QWebViewController].
 */
internal class QWebViewClient(val webViewController: QWebViewController) :
    WebViewClient() {

  override fun shouldOverrideUrlLoading(wv: WebView, url: String): Boolean {
    QLog.i(TAG, "loading without openURL (most likely a redirect) $url")

    // Once a Cloudflare challenge has been handled, do not intercept the load.
    if (webViewController.handledCloudflareChallenge) {
      return false // Ensure that page load proceeds as normal.
    }

    // Handle silo switches.
    if (QHost.isQuoraRedirect(wv.originalUrl, url)) {
      SiloUtils.handleSiloSwitchRequest(url)
    }

    // Handle external urls.
    if (!QHost.isInQuoraDomain(url)) {
      startActivityForExternalUrl(url)
      return true // We have a custom handling of external urls.
    }

    // Otherwise, allow the webview to handle the request.
    return false
  }

  override fun shouldInterceptRequest(
    view: WebView,
    request: WebResourceRequest,
  ): WebResourceResponse? {
    // The default response is computed up front and returned whenever this client does not serve
    // the request itself.
    val baseResponse: WebResourceResponse? = super.shouldInterceptRequest(view, request)
    val url =
      request.url.toString()
    // Only urls containing the local-file marker are served here. The filename is whatever follows
    // the first occurrence of the marker.
    if (!url.contains(QUORA_LOCAL_FILE_INTERCEPT_URL)) {
      return baseResponse
    }
    // Only handle requests that are not for the main frame.
    if (request.isForMainFrame) {
      return baseResponse
    }

    // The url is decoded before the filename is cut out, so escaped characters are resolved
    // literally. E.g. ".../quora/local_file/a%20b.png" yields the filename "/a b.png".
    val decodedUrl = Uri.decode(url)
    val filename =
      decodedUrl.substring(
        decodedUrl.indexOf(QUORA_LOCAL_FILE_INTERCEPT_URL) +
          QUORA_LOCAL_FILE_INTERCEPT_URL.length,
      )
    val mimeType = mimeTypeForFilename(filename)

    // First try the in-memory cache.
    val cachedHTML: InputStream? = QShareContent.getInputStream(filename)
    if (cachedHTML != null) {
      return WebResourceResponse(mimeType, "utf-8", cachedHTML)
    }

    // Fall back to disk, restricted to files inside app-private external storage.
    // Guards against path traversal by requiring the canonical path to be a child of
    // the pictures directory.
    val fileStream = openAllowedLocalFile(filename)
    if (fileStream != null) {
      return WebResourceResponse(mimeType, "utf-8", fileStream)
    }

    return baseResponse
  }

  private fun mimeTypeForFilename(filename: String): String {
    val extension = MimeTypeMap.getFileExtensionFromUrl(filename) ?: return "image/*"
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "image/*"
  }

  /**
   * Returns a [FileInputStream] for [filename] if the resolved canonical path lies strictly inside
   * [Environment.DIRECTORY_PICTURES] within this app's private external storage, null otherwise. Any
   * path that escapes the directory (e.g. via `../` segments) is rejected.
   */
  private fun openAllowedLocalFile(filename: String): FileInputStream? {
    // Without a context or an external pictures directory, no file is opened and the request gets
    // the default response.
    val context = webViewController.context ?: return null
    val allowedDir =
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return null
    // Open failures become null, so a missing or unreadable file falls back to the default
    // response instead of throwing out of shouldInterceptRequest.
    return resolveFileWithinDirectory(filename, allowedDir)?.let { canonical ->
      try {
        FileInputStream(canonical)
      } catch (e: IOException) {
        null
      } catch (e: SecurityException) {
        null
      }
    }
  }

  private fun startActivityForExternalUrl(url: String) {
    val activity = webViewController.qBaseActivity ?: return
    val intent = ExternalUrlIntentUtil.getIntentForLaunchingExternalUrl(activity, url)

    if (intent != null) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      activity.startActivity(intent)
    }
  }

  override fun onPageFinished(view: WebView, url: String) {
    super.onPageFinished(view, url)

    // Ignore overlapping load finished and check if viewController is in a valid state to read from.
    if (!QbfStates.isWebViewValid(webViewController)) {
      QLog.e(TAG, String.format(Locale.US, "onPageFinished is called while webview is invalid %s", url))
      return
    }

    webViewController.onLoadFinished()
  }

  override fun onReceivedHttpError(
    view: WebView,
    request: WebResourceRequest,
    errorResponse: WebResourceResponse,
  ) {
    val failingUrl = request.url
    val statusCode = errorResponse.statusCode
    QLog.w(TAG, "Http error: $failingUrl code: $statusCode")
    // Only handle events for main frame.
    val failingUrlString = request.url.toString()
    // Subresource errors are ignored. Only the page's own url on a Quora host leads to the
    // challenge flow or the error handling.
    if (isResourceRequestForMainPage(view, request) && QHost.isInQuoraDomain(failingUrlString)) {
      if (CloudflareChallengeUtil.responseHasCloudflareChallenge(errorResponse)) {
        webViewController.handleCloudflareChallenge()
      } else {
        // Routed into the four-argument overload so http errors share its loading-state handling.
        onReceivedError(view, errorResponse.statusCode, errorResponse.reasonPhrase, failingUrlString)
      }
    }
  }

  private fun isResourceRequestForMainPage(webView: WebView?, request: WebResourceRequest?): Boolean {
    if (request == null || request.url == null) {
      return false
    }
    val urlString = request.url.toString()
    // Both urls are compared, since after a redirect the current url and the original url differ.
    return urlString == webView?.url || urlString == webView?.originalUrl
  }

  override fun onReceivedError(
    webview: WebView,
    request: WebResourceRequest,
    error: WebResourceError,
  ) {
    val failingUrl = request.url
    val errorCode = error.errorCode
    QLog.w(TAG, "Error: " + failingUrl + " code: " + errorCode)
    super.onReceivedError(webview, request, error)
  }

  override fun onReceivedError(
    view: WebView,
    errorCode: Int,
    description: String,
    failingUrl: String,
  ) {
    super.onReceivedError(view, errorCode, description, failingUrl)

    // Error state is only recorded while the loading view is visible or a previous webview is
    // still kept.
    if (webViewController.loadingView?.visibility == View.VISIBLE ||
        webViewController.previousWebView != null) {
      webViewController.lastErrorCode = errorCode
      webViewController.lastErrorDescription = description
      val pullToRefreshWebView = webViewController?.previousWebView
      // On a failed reload with a kept previous webview, the new webview is destroyed and the
      // previous one is restored. A pullToRefreshStartTime of -1 skips this.
      if (webViewController?.shouldHideErrorViewOnReloadFail() == true &&
          pullToRefreshWebView != null &&
          webViewController?.pullToRefreshStartTime != -1L) {
        try {
          webViewController?.webview?.apply {
            // The chrome client is detached before destroy so no further chrome callbacks reach
            // the controller.
            setWebChromeClient(null)
            destroy()
          }
        } catch (e: IllegalArgumentException) {
          QLog.e(TAG, "Error destroying webview", e)
        }
        webViewController?.webview = pullToRefreshWebView
        QLog.i(TAG,
              String.format(Locale.US,
                  "onReceivedError set webview=%s for this=%s url=%s",
                  webViewController?.webview.toString(),
                  webViewController,
                  webViewController?.url))
        webViewController?.previousWebView = null
        webViewController?.hidingPrevQWebView = false
      }
      // The JS wait timer is stopped so it cannot act after the state has moved to LOAD_ERROR.
      if (webViewController?.loadingState == LoadingState.JS_WAIT) {
        webViewController?.jsWaitTimer?.stopTimer()
      }
      webViewController?.loadingState = LoadingState.LOAD_ERROR
    }

    // Wrapping the message in an Exception gives the log entry a stack trace.
    QLog.e(TAG, Exception(
        "Load error: " + errorCode + ", description: " + description + " url: " + failingUrl))
  }

  override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
    if (view == null) return
    // Use software rendering when zoomed in past 1.7x, hardware rendering otherwise.
    if (newScale > 1.7f) {
      // The layer type is only set when it differs, so repeated scale events do not reapply it.
      if (view.layerType != View.LAYER_TYPE_SOFTWARE) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
      }
    } else {
      if (view.layerType != View.LAYER_TYPE_HARDWARE) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
      }
    }
  }

  companion object {
    private val TAG = QUtil.makeTagName(QWebViewClient::class.java)

    private const val QUORA_LOCAL_FILE_INTERCEPT_URL = "/quora/local_file"

    /**
     * Returns the canonical [File] for [path] if it lies inside [dir], null otherwise. Returns null
     * on any I/O or security error.
     */
    internal fun resolveFileWithinDirectory(path: String, dir: File): File? {
      return try {
        val canonicalAllowedDir = dir.canonicalFile
        // Canonicalizing resolves ".." segments and symlinks before the prefix check.
        val canonicalFile = File(path).canonicalFile
        // The separator is appended so the directory itself and siblings sharing its prefix are
        // rejected. E.g. with dir /x/Pictures, /x/Pictures/a.png passes but /x/Pictures2/a.png
        // does not.
        if (canonicalFile.path.startsWith(canonicalAllowedDir.path + File.separator)) {
          canonicalFile
        } else {
          null
        }
      } catch (e: IOException) {
        null
      } catch (e: SecurityException) {
        null
      }
    }
  }
}
