/*
 * On click, a last error code of 403 or 404 resets the activities rather than reloading; any other
 * code, or none, reloads the controller.
 */
package com.caldavia.android.fragments.qwvf

import android.view.View
import com.caldavia.android.Quora

class RetryButtonListener(val webViewController: QWebViewController) : View.OnClickListener {
  override fun onClick(v: View?) {
    if (webViewController.lastErrorCode != null &&
        (webViewController.lastErrorCode == 403 || webViewController.lastErrorCode == 404)) {
      // Do not retry on 403/404 errors; reset the activities instead.
      webViewController.qBaseActivity?.let { Quora.resetActivities(it) }
      return
    }
    webViewController.reload()
  }
}
