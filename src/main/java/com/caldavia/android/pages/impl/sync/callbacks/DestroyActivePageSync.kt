/*
 * Pages-queue callback that removes the top pagelet of the top container. When the container has
 * animations, it animates the deletion from the current container to the previous one, and the
 * queue stays held. Otherwise it runs the manager's destroy tasks for that pagelet and releases
 * the queue itself. Nothing is removed when canDeletePage refuses.
 */
package com.caldavia.android.pages.impl.sync.callbacks

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.ContainerStackManager
import com.caldavia.android.pages.impl.animation.utils.AnimationPackage
import com.caldavia.android.pages.impl.containers.BaseContainer
import com.caldavia.android.pages.impl.sync.IPagesHandlerCallback
import com.caldavia.android.pages.impl.sync.PagesQueue
import com.caldavia.android.pages.impl.utils.ContainerStack
import com.caldavia.android.util.QUtil

class DestroyActivePageSync(private val mQba: QBaseActivity,
                            private val mCsm: ContainerStackManager) : IPagesHandlerCallback {
	private val mContainerStack: ContainerStack

	init {
		mContainerStack = mCsm.containerStack
	}

	override fun handle() {
		val conCur: BaseContainer

		if (!canDeletePage()) {
			PagesQueue.pqReleaseAndRun(mQba, mCsm.csmType)
			return
		}
		conCur = mContainerStack.peek()
		// With a single container, the current one also serves as the previous one in the
		// animation package.
		val conPrev = if (mContainerStack.size() > 1) mContainerStack.peekPenultimate() else conCur
		// With animations the queue is not released here
		val ca = conCur.containerAnimations
		if (ca != null) {
			val ap = AnimationPackage(AnimationPackage.Direction.DEL_PAGE, conCur, conPrev)
			val top = conCur.peekTopPagelet()
			// The top pagelet's appearWithAnimation flag is passed along, and it is false when
			// there is no top pagelet.
			ca.animatePageDeleted(ap, if (top != null) top.appearWithAnimation() else false)
		} else {
			val top = conCur.peekTopPagelet()
			if (top != null) {
				mCsm.destroyPageTasks(top)
			}
			PagesQueue.pqReleaseAndRun(mQba, mCsm.csmType)
		}
	}

	/**
	 * Refuses when the manager's top container has no pagelets, or when it is the root with one
	 * pagelet or none, so the last root page is kept. For example, a root holding 1 pagelet gives
	 * false, while a non-root container holding 1 gives true.
	 */
	private fun canDeletePage(): Boolean {
		val cc = mCsm.topContainer
		val pageCount = cc.pageletCount
		val empty = pageCount == 0
		val emptyRoot = cc.containerType == ContainerType.CT_ROOT && pageCount <= 1
		return !(empty || emptyRoot)
	}

	override fun getClassName(): String {
		return TAG
	}

	companion object {
		private val TAG = QUtil.makeTagName(DestroyActivePageSync::class.java)
	}
}
