/*
 * Keeps one tab's stack of page containers and drives page creation and destruction. Index 0 of
 * the stack holds the root container, and overlays sit above it. Most operations wrap the work in
 * a sync object and add it to the PagesQueue instead of changing the stack directly;
 * createRootPage instead runs its sync at once. destroyPageTasks expects the queue's pQLock to be
 * held already. handleBackPressed decides whether a back press is consumed and, if so, queues
 * destruction of the active page.
 */
package com.caldavia.android.pages.impl

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.controls.QTab
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.containers.BaseContainer
import com.caldavia.android.pages.impl.containers.RootContainer
import com.caldavia.android.pages.impl.containers.actionview.ActionviewContainer
import com.caldavia.android.pages.impl.pagelets.ActionviewPagelet
import com.caldavia.android.pages.impl.pagelets.BasePagelet
import com.caldavia.android.pages.impl.pagelets.RootPagelet
import com.caldavia.android.pages.impl.sync.CleanupLock
import com.caldavia.android.pages.impl.sync.PagesQueue
import com.caldavia.android.pages.impl.sync.callbacks.CreateMenuSync
import com.caldavia.android.pages.impl.sync.callbacks.CreateOverlaySync
import com.caldavia.android.pages.impl.sync.callbacks.CreateRootSync
import com.caldavia.android.pages.impl.sync.callbacks.DestroyActivePageSync
import com.caldavia.android.pages.impl.sync.callbacks.DestroyAllNonRootContainersSync
import com.caldavia.android.pages.impl.sync.callbacks.DestroyOverlayContainersSync
import com.caldavia.android.pages.impl.utils.ContainerStack
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.ThreadUtil
import java.util.EmptyStackException
import org.json.JSONObject

class ContainerStackManager
(private val mQba: QBaseActivity, val csmType: QTab) {


    var containerStack: ContainerStack
    var mPagesQueue: PagesQueue

    // This is the last-pushed container, which the other methods treat as the active one.
    val topContainer: BaseContainer
        get() = containerStack.peek()

    val cleanupLock: CleanupLock
        get() = mPagesQueue.cleanupLock

    // This returns null when the bottom container is not a RootContainer.
    val rootContainer: RootContainer?
        get() {
            val c = getContainerAt(0)
            return if (c is RootContainer) c else null
        }

    // The pagelet's destroy tasks run before it is removed from its container. If the container is
    // then empty, the container leaves the stack and the one beneath it becomes active. Either
    // way, the active container's top pagelet gets its display tasks. A pagelet without a
    // container is ignored.
    fun destroyPageTasks(bp: BasePagelet) {
        if (!mPagesQueue.pQLock.isLocked) {
            QLog.fatal(TAG, "destroyPageTasks() called without lock set")
            return
        }

        var newActiveContainer: BaseContainer = bp.container ?: return

        newActiveContainer.runDestroyTasks(bp)
        newActiveContainer.removePagelet(bp)

        if (newActiveContainer.pageletCount == 0) {
            containerStack.removeView(newActiveContainer)
            newActiveContainer = containerStack.peek()
        }

        newActiveContainer.runDisplayTasks(newActiveContainer.peekTopPagelet())
    }

    private fun getContainerAt(containerIndex: Int): BaseContainer {
        return containerStack.peekAt(containerIndex)
    }

    fun isActiveContainerOfType(containerType: ContainerType): Boolean {
        return containerStack.peek().containerType === containerType
    }

    // The scan runs from the bottom of the stack upward and returns true on the first fullscreen
    // actionview container at or below the given one. For example, in [root, AV1 fullscreen, AV2],
    // querying AV2 gives true. If AV1 is not fullscreen, querying AV1 stops there and gives false.
    // Containers above the given one are never examined.
    fun isFullScreenActionView(container: ActionviewContainer): Boolean {
        val cont = containerStack

        val stackSize = cont.size()
        var candidate: BaseContainer?
        for (i in 0..stackSize - 1) {
            if (cont.peekAt(i).containerType === ContainerType.CT_ACTIONVIEW) {
                candidate = cont.peekAt(i)
                if (candidate is ActionviewContainer) {
                    val curr = candidate
                    if (curr.isFullscreenActionView) {
                        return true
                    } else if (curr == container) {
                        break
                    }
                }
            }
        }
        return false
    }

    // Unlike the other page operations, this one is not queued; the sync runs immediately on the
    // calling thread.
    fun createRootPage(qbf: QBaseFragment?) {
        val rp = RootPagelet(mQba, qbf, null)
        val sync = CreateRootSync(mQba, this, rp)

        sync.handleNoSync()
    }

    fun createActionviewPage(jsonData: JSONObject, isAnon: Boolean, referer: String?, refererWebViewController: QWebViewController) {
        // Both the pagelet construction and the queueing happen on the UI thread, so this method
        // returns before either has happened.
        ThreadUtil.runOnUiThread {
            val op = ActionviewPagelet(mQba, jsonData, isAnon, referer, refererWebViewController)
            val sync = CreateOverlaySync(mQba, ContainerType.CT_ACTIONVIEW, op, this, jsonData)

            mPagesQueue.add(sync)
        }
    }

    fun createMenuPage() {
        ThreadUtil.runOnUiThread(Runnable {
            val sync = CreateMenuSync(mQba, this)

            mPagesQueue.add(sync)
        })
    }

    /**
     * Queues destruction of the active page. With [ignoreDismiss] the active web view is told to
     * ignore its dismiss handling; nothing is queued if the top container has no active web view.
     */
    fun destroyActivePage(ignoreDismiss: Boolean) {
        if (ignoreDismiss) {
            val activeQwvf = topContainer.activeQwvf ?: return

            val webViewController: QWebViewController? = activeQwvf.webViewController
            webViewController?.ignoreDismiss = true
        }
        val sync = DestroyActivePageSync(mQba, this)
        mPagesQueue.add(sync)
    }

    fun destroyOverlayContainers(containerType: ContainerType?) {
        val sync = DestroyOverlayContainersSync(mQba, this, containerType)
        mPagesQueue.add(sync)
    }

    fun destroyAllNonRootContainers() {
        val sync = DestroyAllNonRootContainersSync(mQba, this)
        mPagesQueue.add(sync)
    }

    // The return value tells whether the back press was consumed; false leaves it to the caller.
    fun handleBackPressed(): Boolean {
        val cont = containerStack

        // With only one container in the stack there is nothing to pop.
        if (cont.size() <= 1) return false

        val topMostContainer = topContainer

        try {
            if (topMostContainer.containerType === ContainerType.CT_ROOT) {
                return false
            } else if (topMostContainer.peekTopPagelet() != null) {

                // A pagelet that is not dismissable keeps the back press unless its page failed to load
                if (topMostContainer.peekTopPagelet()?.isDismissable != true
                        && topMostContainer.peekTopPagelet()?.webViewController?.loadingState?.isError != true) {
                    // The press is consumed, but nothing is destroyed; the non-dismissable page
                    // simply stays. A null top pagelet skips this check and falls through to
                    // destruction.
                    return true
                }
            }
        } catch (ex: EmptyStackException) {
            // An empty pagelet stack is logged, and the active page is still queued for
            // destruction below.
            QLog.e(TAG, "Empty stack exception handling back press " + topMostContainer.containerType, ex)
        }

        // Passing true makes the active web view ignore its dismiss handling. If the top container
        // has no active web view, nothing is queued, yet true is still returned.
        destroyActivePage(true)

        return true
    }

    // Each manager starts with its own empty container stack and its own queue.
    init {
        containerStack = ContainerStack(mQba)
        mPagesQueue = PagesQueue()
    }

    companion object {

        private val TAG = QUtil.makeTagName(ContainerStackManager::class.java)
    }
}
