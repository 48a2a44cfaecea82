/*
 * Pages-queue callback that closes overlay containers from the top of the stack downward. First it
 * destroys every pagelet of the top container except the top one. It also destroys all pagelets of
 * lower containers that match the requested type, stopping at the first mismatch or at the root.
 * The remaining top pagelet is then removed either through the container's animation, which leaves
 * the queue held, or directly, which releases the queue.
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

class DestroyOverlayContainersSync(private val mQba: QBaseActivity,
                                   private val mCsm: ContainerStackManager,
                                   private val mContainerType: ContainerType?) :
	IPagesHandlerCallback {
	private val mContainerStack: ContainerStack

	init {
		mContainerStack = mCsm.containerStack
	}

	override fun handle() {
		if (mContainerStack.size() <= 1) {
			PagesQueue.pqReleaseAndRun(mQba, mCsm.csmType)
			return
		}

		// Start from top of the stack to the bottom of overlays.
		val bc = mContainerStack.peek()
		destroyContainerPagelets(bc, true)
		// The loop starts just below the top, and a null type clears every non-root container. For
		// example, with stack [root, A, B, C], C and B of the requested type and A not: C keeps
		// its top pagelet, B is cleared, and A stops the loop.
		for (i in mContainerStack.size() - 2 downTo 1) {
			val currentContainer = mContainerStack.peekAt(i)
			val containerType = currentContainer.containerType
			if (mContainerType != null && containerType != mContainerType) {
				break
			}
			destroyContainerPagelets(currentContainer, false)
		}

		// Prepare Animation Package
		val conCur: BaseContainer
		val conPrev: BaseContainer
		conCur = bc
		// The container directly below the top becomes the animation's previous container, even if
		// its pagelets were just destroyed.
		conPrev = mContainerStack.peekAt(mContainerStack.size() - 2)
		val ca = conCur.containerAnimations
		val ap = AnimationPackage(AnimationPackage.Direction.DEL_PAGE, conCur, conPrev)
		val top = conCur.peekTopPagelet()
		val appear = if (top != null) top.appearWithAnimation() else false
		if (ca != null) {
			ca.animatePageDeleted(ap, appear)
		} else {
			if (top != null) {
				mCsm.destroyPageTasks(top)
			}
			PagesQueue.pqReleaseAndRun(mQba, mCsm.csmType)
		}
	}

	/**
	 * With keepTopPagelet, the highest index is left out; for example, 3 pagelets destroys indices
	 * 1 and 0 and leaves 2. An empty container gives no iterations either way.
	 */
	private fun destroyContainerPagelets(bc: BaseContainer, keepTopPagelet: Boolean) {
		var count = bc.pageletCount
		if (keepTopPagelet) {
			count--
		}
		for (i in count - 1 downTo 0) {
			val bp = bc.getPagelet(i)
			if (bp != null) {
				mCsm.destroyPageTasks(bp)
			}
		}
	}

	override fun getClassName(): String {
		return TAG
	}

	companion object {
		private val TAG = QUtil.makeTagName(DestroyOverlayContainersSync::class.java)
	}
}
