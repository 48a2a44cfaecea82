/*
 * Applies a received HTML head to the pages manager and, when the web view controller has a
 * subdomain, also to the controller factory under that subdomain; a null manager or null data
 * makes the task do nothing.
 */
package com.caldavia.android.fragments.qwvf

import com.caldavia.android.pages.impl.PagesManager
import com.caldavia.android.util.QJSONObject
import com.caldavia.android.util.QRunnable

class ReceiveMessageTask(
        private val pagesManager: PagesManager?,
        private val data: QJSONObject?,
        private val webViewController: QWebViewController,
        name: String) : QRunnable(name) {

    override fun tryRun() {
        pagesManager?.let { pagesManager ->
            data?.let { data ->
                pagesManager.setHtmlHead(data)
                val subdomain = webViewController.subdomain
                if (subdomain != null) {
                    webViewController.qBaseActivity?.webViewControllerFactory?.setHtmlHead(data, subdomain)
                }
            }
        }
    }
}
