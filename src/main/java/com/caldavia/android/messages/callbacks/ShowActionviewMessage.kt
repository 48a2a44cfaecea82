/*
 * Handles a web page's request to open an action view page, first passing it through a message
 * rate limit and a page-open throttle. If both allow it, the work is queued as a
 * ShowActionviewMessageSync on PagesQueue rather than done at once. When the queued callback runs,
 * it builds the page through the activity's pages manager unless the controller is already
 * destroyed. It then releases the queue in either case.
 */
package com.caldavia.android.messages.callbacks

import com.caldavia.android.components.activities.ContentActivity
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.QbfStates
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.MessageUtils
import com.caldavia.android.pages.impl.sync.IPagesHandlerCallback
import com.caldavia.android.pages.impl.sync.PagesQueue
import com.caldavia.android.util.QUtil
import org.json.JSONObject

class ShowActionviewMessage: IMessageHandlerCallback {
    override fun handle(jsonObject: JSONObject, webviewController: QWebViewController) {
        // A false result from the rate limit drops the request silently, and nothing is queued.
        if (!MessageUtils.rateLimit(MessageDict.SHOW_ACTION_VIEW, webviewController)) {
            return
        }

        if (webviewController.shouldThrottlePageOpen()) {
            return
        }

        // Queuing defers page creation, so the JSON and controller are captured now and read later
        // by the inner class.
        PagesQueue.csmPqAdd(webviewController, ShowActionviewMessageSync(jsonObject, webviewController))
    }

    /**
     * Declared inner, so it can reach the enclosing handler instance.
     */
    inner class ShowActionviewMessageSync (
            private val mJsonObject: JSONObject,
            private val mWebViewController: QWebViewController
    ): IPagesHandlerCallback {
        private val TAG = QUtil.makeTagName(ShowActionviewMessageSync::class.java)

        override fun handle() {
            val qba = mWebViewController.qBaseActivity
            val csmtype = mWebViewController.csmType
            // A destroyed controller skips page creation, but the queue is still released below.
            if (!QbfStates.isDestroyed(mWebViewController)) {
                showActionviewMessage()
            }
            // Runs whether or not a page was shown, so one dropped request does not leave the
            // queue held for this activity and type.
            PagesQueue.pqReleaseAndRun(qba, csmtype)
        }

        private fun showActionviewMessage() {
            val qba = mWebViewController.qBaseActivity
            val contentActivity = qba as? ContentActivity
            var isCurrentPageAnon = contentActivity?.isInAnonMode ?: false

            val url = mJsonObject.optString("url")
            // The page is anonymous if either source says so: a ContentActivity in anonymous mode,
            // or a "url" that QUtil judges anonymous. A non-ContentActivity counts as false, and a
            // missing "url" is read as an empty string.
            isCurrentPageAnon = isCurrentPageAnon || QUtil.isURLAnonymous(url)

            createNextPage(qba, isCurrentPageAnon)
        }

        private fun createNextPage(qba: QBaseActivity?, isCurrentPageAnon: Boolean) {
            // A null activity or pages manager means no page is created and nothing is reported.
            qba?.pagesManager?.let {
                it.createActionviewPage(
                        mJsonObject,
                        isCurrentPageAnon,
                        mWebViewController.url,
                        mWebViewController
                )
            }
        }

        override fun getClassName(): String {
            return TAG
        }
    }
}
