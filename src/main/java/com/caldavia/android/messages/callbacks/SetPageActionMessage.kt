/*
 * Applies a web page's page-action options through PagesQueue, so the update runs in order with
 * other queued page work. When run, the sync hands the JSON to setPageActionOptions unless the
 * controller is destroyed. It then releases the queue with the activity captured at queue time.
 */
package com.caldavia.android.messages.callbacks

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.QbfStates
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.pages.impl.sync.IPagesHandlerCallback
import com.caldavia.android.pages.impl.sync.PagesQueue
import com.caldavia.android.util.QUtil
import org.json.JSONObject

class SetPageActionMessage : IMessageHandlerCallback {
    override fun handle(jsonObject: JSONObject, webviewController: QWebViewController) {
        val sync = SetPageActionMessageSync(jsonObject, webviewController)
        PagesQueue.csmPqAdd(webviewController, sync)
    }

    inner class SetPageActionMessageSync(
        private val mJsonObject: JSONObject,
        private val mWebviewController: QWebViewController
    ) : IPagesHandlerCallback {
        private val TAG: String = QUtil.makeTagName(SetPageActionMessageSync::class.java)

        private val mQba: QBaseActivity? = mWebviewController.getQBaseActivity()

        override fun getClassName(): String {
            return TAG
        }

        override fun handle() {
            // Read first so the release uses the controller's type as it was when the callback
            // ran. The release runs even for a destroyed controller, so later queued work is not
            // held.
            val type = mWebviewController.csmType
            if (!QbfStates.isDestroyed(mWebviewController)) {
                mWebviewController.setPageActionOptions(mJsonObject)
            }
            PagesQueue.pqReleaseAndRun(mQba, type)
        }
    }
}
