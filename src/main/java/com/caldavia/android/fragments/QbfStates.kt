/*
 * Null-tolerant checks on a web view controller: a null controller counts as destroyed and as
 * lacking a valid web view.
 */
package com.caldavia.android.fragments

import com.caldavia.android.fragments.qwvf.QWebViewController

object QbfStates {

  @JvmStatic
  fun isDestroyed(webViewController: QWebViewController?): Boolean {
      return webViewController?.isFragmentDestroyed ?: true
  }

  fun isWebViewValid(webViewController: QWebViewController?): Boolean {
      return webViewController?.isWebViewValid ?: false
  }
}
