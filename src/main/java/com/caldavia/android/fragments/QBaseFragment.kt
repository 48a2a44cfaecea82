/*
 * Abstract base for web-view page fragments: subclasses supply the loading state, controller,
 * visibility and JavaScript messaging, while this class records destruction, skips saving instance
 * state and chains loading. A fragment queued with setNextQbfToLoad is held weakly and consumed
 * once by loadNextWaitingQbf, which passes it to the activity's preload tabs manager when one
 * exists, or else starts it directly.
 */
package com.caldavia.android.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.caldavia.android.fragments.qwvf.LoadingState
import com.caldavia.android.fragments.qwvf.QWebView
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.pages.impl.pagelets.BasePagelet
import com.caldavia.android.pages.impl.utils.QbfViewWrapper
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import java.lang.ref.WeakReference
import org.json.JSONObject

abstract class QBaseFragment : Fragment() {

    /**
     * Set in onDestroy before the superclass call, and it stays true afterwards.
     */
    var isDestroyed: Boolean = false
        private set

    private var mQbfViewWrapper: QbfViewWrapper? = null

    /**
     * Held weakly so a queued fragment can still be garbage-collected; getNextQbfToLoad reads it
     * and clears it.
     */
    private var nextQbfToLoad: WeakReference<QBaseFragment>? = null

    abstract val loadingState: LoadingState

    abstract val webViewController: QWebViewController?

    abstract val visibleWebviewView: View?

    abstract val visibleWebview: QWebView?

    abstract fun setWebViewVisibility(visibility: Int)

    val pagelet: BasePagelet?
        get() = mQbfViewWrapper?.pagelet

    fun setQbfViewWrapper(qbfViewWrapper: QbfViewWrapper?) {
        mQbfViewWrapper = qbfViewWrapper
    }

    abstract fun onPageShow()

    abstract fun onPageHide()

    abstract fun sendMessageToJavaScript(messageName: String, data: JSONObject)

    open val isLeftmostItem: Boolean
        get() = true

    open fun setSwipeAllowed(allowed: Boolean) {}

    abstract fun setSwipeEnabled(enabled: Boolean)

    abstract fun scrollToTop()

    abstract fun startLoading()

    abstract fun needsLoadingStart(): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tag
    }

    override fun onDestroy() {
        isDestroyed = true
        super.onDestroy()
    }

    /**
     * The superclass is not called, so nothing is written to outState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        QLog.i(TAG, "Skipping save state for " + outState)
    }

    private fun getNextQbfToLoad(): QBaseFragment? {
        if (nextQbfToLoad == null) {
            return null
        }

        // The reference is cleared on every read, so a queued fragment is returned at most once,
        // or null if it was collected.
        return nextQbfToLoad!!.get().also { nextQbfToLoad = null }
    }

    fun setNextQbfToLoad(fragment: QBaseFragment) {
        nextQbfToLoad = WeakReference(fragment)
    }

    fun loadNextWaitingQbf() {
        val nextQbf = getNextQbfToLoad()
        // Nothing to do if no fragment is queued, it was collected, or its needsLoadingStart
        // returns false.
        if (nextQbf == null || !nextQbf.needsLoadingStart()) {
            return
        }

        val wvc = nextQbf.webViewController
        if (wvc != null) {
            val activity = wvc.quoraActivity
            // The preload tabs manager is preferred and may delay loading; without it, loading
            // starts immediately below.
            if (activity != null && activity.preloadTabsManager != null) {
                activity.preloadTabsManager!!.startLoadingWithPossibleDelay(nextQbf)
                return
            }
        }

        nextQbf.startLoading()
    }

    open fun onBackPressed(): Boolean {
        return false
    }

    companion object {

        private val TAG = QUtil.makeTagName(QBaseFragment::class.java)
    }
}
