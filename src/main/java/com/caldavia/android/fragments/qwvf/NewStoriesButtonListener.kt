/*
 * Handles taps on the new-stories button. When offline, and the controller agrees, it shows the
 * connection error and hides the button instead of reloading. Otherwise it marks a reload, records
 * the button as referer on the home tab, and tells JavaScript about the tap.
 */
package com.caldavia.android.fragments.qwvf

import android.view.View
import com.caldavia.android.R
import com.caldavia.android.util.QUtil

class NewStoriesButtonListener(val webViewController: QWebViewController) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (QUtil.isOffline() && webViewController.shouldHideErrorViewOnReloadFail()) {
            webViewController.hideErrorViewOnReloadFail(R.string.connection_error_detailed_message, true)
            webViewController.newStoriesButton?.visibility = View.GONE
            return
        }

        webViewController.reload = true
        if (webViewController.isHomeTab()) {
            webViewController.reloadReferer = ".more_stories_button"
        }
        webViewController.sendMessageToJavaScript("newStoriesButtonTapped")
    }
}
