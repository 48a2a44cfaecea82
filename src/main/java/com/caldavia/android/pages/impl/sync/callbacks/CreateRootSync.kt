/*
 * Pages-queue callback that puts a root pagelet into the root container at the bottom of the
 * stack, creating that container when the stack is empty, and then runs the pagelet's create
 * tasks. handle does this work and releases the queue afterwards. handleNoSync does the same work
 * but leaves the queue held.
 */
package com.caldavia.android.pages.impl.sync.callbacks

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.pages.impl.ContainerStackManager
import com.caldavia.android.pages.impl.containers.BaseContainer
import com.caldavia.android.pages.impl.containers.RootContainer
import com.caldavia.android.pages.impl.pagelets.RootPagelet
import com.caldavia.android.pages.impl.sync.IPagesHandlerCallback
import com.caldavia.android.pages.impl.sync.PagesQueue
import com.caldavia.android.pages.impl.utils.ContainerStack
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

class CreateRootSync(private val mQba: QBaseActivity,
					 private val mCsm: ContainerStackManager,
					 private val mRootPagelet: RootPagelet) : IPagesHandlerCallback {

	private val mContainerStack: ContainerStack = mCsm.containerStack

	override fun handle() {
		handleNoSync()
		PagesQueue.pqReleaseAndRun(mQba, mCsm.csmType)
	}

	/**
	 * Never releases the pages queue; handle does that after this returns, even when this aborts
	 * early.
	 */
	fun handleNoSync() {
		val rc: RootContainer

		// Use a new root container on an empty stack, otherwise the top one.
		if (mContainerStack.size() == 0) {
			// Create new root container
			rc = RootContainer(mQba, mCsm)
			mContainerStack.push(rc)
		} else {
			val topCont: BaseContainer? = mContainerStack.peek()
			// A non-root top container, or a null peek, aborts: no pagelet is added and no create
			// tasks run.
			if (topCont !is RootContainer) {
				QLog.e(this, "Top container is not root while creating root page")
				return
			}
			// Reusing the existing root means a further root pagelet is stacked onto it instead of
			// going into a new container.
			rc = topCont
		}

		// Now add the root pagelet
		rc.addPagelet(mRootPagelet)

		// Run create tasks
		rc.runCreateTasks(mRootPagelet)
	}

	override fun getClassName(): String {
		return TAG
	}

	companion object {
		private val TAG = QUtil.makeTagName(CreateRootSync::class.java)
	}

}
