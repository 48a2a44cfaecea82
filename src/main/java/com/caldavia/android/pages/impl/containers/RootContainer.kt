/*
 * The CT_ROOT container at the bottom of the stack: it inflates pages_root into itself, keeps one
 * root pagelet that can be reset to a new fragment at the first root level, finds the activity's
 * toast container on demand, and has no container animations. AnimationPackage treats a CT_ROOT
 * bottom container under a single-pagelet top container as a ROOTFRAGMENT boundary.
 */
package com.caldavia.android.pages.impl.containers

import android.view.View
import android.view.ViewStub
import android.widget.RelativeLayout

import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.ContainerStackManager
import com.caldavia.android.pages.impl.animation.utils.IContainerAnimations
import com.caldavia.android.pages.impl.stackswrappers.PStacksWrapper
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

/**
 * The root container of the container stack. It holds the activity's root fragment
 * and inflates its layout from pages_root.
 */
class RootContainer(qba: QBaseActivity, csm: ContainerStackManager) :
    BaseContainer(qba, csm) {

    init {
        containerType = ContainerType.CT_ROOT
        // The cast gives null when the inflated root is not a RelativeLayout, and then no child
        // view is added.
        containerLayout = inflate(qba, R.layout.pages_root, null) as? RelativeLayout
        if (containerLayout != null) {
            addView(containerLayout)
        }
    }

    /**
     *
     * Resets the root pagelet with the given fragment
     */
    fun resetRootFragment(qbf: QBaseFragment?) {
        // A size other than one is only logged; index 0 is still reset, which throws on an empty
        // stack.
        if (mBasePageletStack.size != 1) {
            QLog.fatal(TAG, "Container resetRootFragment pagelet size is not 1")
        }
        mBasePageletStack[0].reset(qbf, PStacksWrapper.RootFragmentLevel.FIRST)
    }

    /**
     * @return The activity's toast container, inflating its view stub if needed
     */
    override val toastContainer: View?
        get() {
            val stub = mQba.findViewById<ViewStub>(mQba.toastContainerStubId)
            QUtil.inflateViewStub(stub)
            val toastContainer = mQba.findViewById<View>(mQba.toastContainerViewId)
            if (toastContainer == null) {
                QLog.e(TAG, "QToast view is null after view stub inflation")
            }
            return toastContainer
        }

    override val containerAnimations: IContainerAnimations?
        get() = null

    companion object {
        private val TAG = QUtil.makeTagName(RootContainer::class.java)
    }
}
