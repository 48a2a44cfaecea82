/*
 * Pages-queue callback that tears down every container above the root. It walks containers from
 * the top down to index 1, and within each one it walks pagelets from the top down, running
 * destroy tasks and hiding each web view. Afterwards the pages hook view is made transparent and,
 * when the activity uses a transparent status bar, drawing behind the status bar is applied before
 * the queue is released.
 */
package com.caldavia.android.pages.impl.sync.callbacks

import android.view.ViewGroup
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.pages.impl.ContainerStackManager
import com.caldavia.android.pages.impl.animation.utils.PageAnimationUtils
import com.caldavia.android.pages.impl.sync.IPagesHandlerCallback
import com.caldavia.android.pages.impl.sync.PagesQueue
import com.caldavia.android.pages.impl.utils.ContainerStack
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import com.caldavia.android.util.StatusBarUtil

class DestroyAllNonRootContainersSync(private val mQba: QBaseActivity,
                                      private val mCsm: ContainerStackManager) : IPagesHandlerCallback {
	private val mContainerStack: ContainerStack

	init {
		mContainerStack = mCsm.containerStack
	}

	override fun handle() {
		// One container or fewer leaves nothing above the root to destroy.
		if (mContainerStack.size() <= 1) {
			PagesQueue.pqReleaseAndRun(mQba, mCsm.csmType)
			return
		}
		// Iterate over all containers starting from the top, excluding root, and destroy
		for (i in mContainerStack.size() - 1 downTo 1) {
			// Index 0 is the root and is skipped; for example, with 3 containers, indices 2 then 1
			// are processed.
			val bc = mContainerStack.peekAt(i)
			// Destroy pagelets from the top of the container
			for (j in bc.pageletCount - 1 downTo 0) {
				QLog.i(TAG, "Destroying pagelet $j container $i")
				val bp = bc.getPagelet(j)
				if (bp != null) {
					mCsm.destroyPageTasks(bp)
					val qwvf = bp.webViewController
					// onPageHide runs after the destroy tasks, and only for pagelets that have a
					// web view controller.
					qwvf?.onPageHide()
				}
			}
		}

		// Hide the pages hook view
		val navBar = PageAnimationUtils.getPagesHook(mQba)
		val navBarLLayout = if (navBar is ViewGroup) navBar else null
		if (navBarLLayout == null) return
		// Alpha 0 hides the hook view while it keeps its place in the layout.
		navBarLLayout.setAlpha(0f)
		if (mQba.shouldUseTransparentStatus()) {
			StatusBarUtil.drawBehindStatusBar(mQba)
		}

		// Release the queue and run the next tasks
		PagesQueue.pqReleaseAndRun(mQba, mCsm.csmType)
	}

	override fun getClassName(): String {
		return TAG
	}

	companion object {
		private val TAG = QUtil.makeTagName(DestroyAllNonRootContainersSync::class.java)
	}
}
