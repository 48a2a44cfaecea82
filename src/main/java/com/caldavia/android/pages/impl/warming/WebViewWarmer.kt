/*
 * Prepares web view fragments ahead of use for one namespace and hands them to WarmingListener
 * instances. getWarmedQwvf serves a ready wrapper at once, or creates a fragment whose onWarmed
 * callback delivers it to the listener. While the activity is off screen, creation waits in a
 * listener queue until runWarmingListenerQueue drains it. HTML heads live in a map shared by all
 * instances and keyed by namespace.
 */
package com.caldavia.android.pages.impl.warming

import android.os.Bundle
import com.caldavia.android.components.activities.ContentActivity
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.controls.QTab
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.fragments.QbfStates
import com.caldavia.android.fragments.qwvf.LoadingState
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.fragments.qwvf.QWebViewFragment
import com.caldavia.android.model.QHost
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.pagelets.ManageQbfs
import com.caldavia.android.pages.impl.stackswrappers.PStacksWrapper
import com.caldavia.android.pages.impl.utils.QbfViewWrapper
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONObject
import java.util.HashMap
import java.util.LinkedList
import java.util.Queue

class WebViewWarmer(private val mQba: QBaseActivity, private val mNamespace: String) {
    /**
     * Wrappers whose fragment finished warming with no listener waiting; filled only by
     * newWarmedQwvf.
     */
    private val mReadyQueue: Queue<QbfViewWrapper> = LinkedList()
    /**
     * Listeners whose fragment creation was put off because the activity was off screen.
     */
    private val mWarmingListenerQueue: Queue<WarmingListener?> = LinkedList()

    fun setHtmlHead(htmlHead: String) {
        mHtmlHeads[mNamespace] = htmlHead

        // Return if mReadyQueue is Empty
        if (mReadyQueue.isEmpty()) {
            return
        }

        // Copy the elements of mReadyQueue into rqCopy, so we can clear it
        val rqCopy: Queue<QbfViewWrapper> = LinkedList(mReadyQueue)
        // Clearing before recycling means the queue is refilled only through the recycled
        // wrappers' new onWarmed callbacks.
        mReadyQueue.clear()

        // Recycle the first MAX_QUEUE_SIZE wrappers and detach the Qbf of the rest
        var i = 0
        while (!rqCopy.isEmpty()) {
            val qbfViewWrapper = rqCopy.poll()
            // With seven wrappers, i runs from 0 to 6: the first five are reloaded with the new
            // head and the last two have their fragments detached.
            if (i++ < MAX_QUEUE_SIZE) {
                if (qbfViewWrapper != null) {
                    recycleQwvf(qbfViewWrapper)
                }
            } else {
                if (qbfViewWrapper != null) {
                    ManageQbfs.detachQbf(mQba, qbfViewWrapper.qbf)
                }
            }
        }
    }

    fun getWarmedQwvf(warmingListener: WarmingListener) {
        // The flag is set before ready can run, so ready swaps the overlay pagelet's wrapper for
        // the warmed one.
        warmingListener.setUseWarmedQwvf()
        if (!mReadyQueue.isEmpty()) {
            warmingListener.ready(mReadyQueue.poll())
        } else {
            createWarmedQwvf(warmingListener)
        }
    }

    val htmlHead: String?
        get() = mHtmlHeads[mNamespace]

    private fun createWarmedQwvf(warmingListener: WarmingListener?) {
        if (!mQba.isOnScreen) {
            QLog.w(TAG, "warmPagelet(): Activity not on screen -- queueing.")
            mWarmingListenerQueue.add(warmingListener)
            return
        }

        // Without a listener, the fragment is built for the feed tab.
        val tab = warmingListener?.csmType ?: QTab.FEED
        val qbf = QWebViewFragment.newInstance(mQba, tab, ContainerType.CT_WARMED, null)
        var argsBundle = qbf.arguments
        if (argsBundle == null) {
            argsBundle = Bundle()
        }
        // hasCachedHtml is added to the fragment arguments only when this namespace already holds
        // a valid head.
        if (QUtil.isValidString(htmlHead)) {
            argsBundle.putBoolean("hasCachedHtml", true)
        }
        argsBundle.putBoolean("requestWarming", true)
        argsBundle.putString("namespace", mNamespace)
        qbf.arguments = argsBundle

        val qbfViewWrapper = ManageQbfs.wrapQbf(mQba, qbf, null, PStacksWrapper.RootFragmentLevel.NONE)

        qbf.webViewController?.setOnWarmedListener(object : QWebViewController.OnWarmedListener {
            override fun onWarmed() {
                // The listener captured here receives the wrapper directly, so it never enters the
                // ready queue.
                newWarmedQwvf(qbfViewWrapper, warmingListener)
            }
        })
    }

    fun runWarmingListenerQueue() {
        while (!mWarmingListenerQueue.isEmpty()) {
            val warmingListener = mWarmingListenerQueue.poll()
            createWarmedQwvf(warmingListener)
        }
    }

    fun recycleQwvf(qbfViewWrapper: QbfViewWrapper) {
        val controller = qbfViewWrapper.webViewController

        if (controller == null) {
            return
        }

        // Only fragments created with warming requested, already initialized and not destroyed are
        // reused; any other fragment is logged and left alone.
        if (!controller.isRequestedWarming) {
            QLog.fatal(TAG, "WebViewWarmer.recycleQwvf(): request to process cold QWVF.")
            return
        }
        if (controller.loadingState === LoadingState.UNINITIALIZED) {
            QLog.fatal(TAG, String.format("recycleQwvf(): uninitialized qwvf [%s]", controller))
            return
        }
        if (QbfStates.isDestroyed(controller)) {
            QLog.fatal(TAG, String.format("recycleQwvf(): qwvf was already destroyed [%s]", controller))
            return
        }

        controller.onControllerDetached()
        val registeredMessages = controller.properties.registeredMessages
        registeredMessages.remove("systemVolumeChanged")
        controller.resetNativeStateForWebview()
        controller.resetEditorManager()
        controller.resetFlags()
        controller.webview?.scrollY = 0 // scroll to top

        // The null listener sends the re-warmed wrapper into the ready queue.
        controller.setOnWarmedListener(object : QWebViewController.OnWarmedListener {
            override fun onWarmed() {
                newWarmedQwvf(qbfViewWrapper, null)
            }
        })

        // Reloads at the base URL, or at the activity's own URL for a content activity, with the
        // stored head or a single space when no valid head is stored.
        var u = QHost.baseURL()
        val qBaseActivity = controller.getQBaseActivity()
        if (qBaseActivity is ContentActivity) {
            u = qBaseActivity.url
        }
        val head = htmlHead
        controller.loadWhenReady(u, if (QUtil.isValidString(head)) head else " ", false)
    }

    private fun newWarmedQwvf(qbfViewWrapper: QbfViewWrapper, warmingListener: WarmingListener?) {
        if (warmingListener != null) {
            warmingListener.ready(qbfViewWrapper)
        } else {
            mReadyQueue.add(qbfViewWrapper)
        }
    }

    companion object {
        private val TAG = QUtil.makeTagName(WebViewWarmer::class.java)
        private const val MAX_QUEUE_SIZE = 5
        private val mHtmlHeads: MutableMap<String, String> = HashMap()
        /**
         * True only when the JSON carries a valid "html" value and either the pagelet URL shares
         * the base URL's host or the user is probably not logged in.
         */
        fun shouldUseWarmedWebViewFragment(jsonData: JSONObject, pageletUrl: String?): Boolean {
            val containsHtml = QUtil.isValidString(jsonData.optString("html"))
            return containsHtml && (QHost.urlsHaveSameHost(QHost.baseURL(), pageletUrl) || !LoginManager.isProbablyLoggedIn())
        }
    }
}
