package com.caldavia.android.pages.impl.utils

import android.view.ViewGroup
import android.widget.RelativeLayout
import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.pages.impl.containers.BaseContainer
import com.caldavia.android.pages.impl.containers.RootContainer
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

/**
 * Container views stacked as children: index 0 is the bottom and the last child is the top. On
 * construction it gets a fresh view id and attaches itself under pages_hook.
 */
class ContainerStack(qba: QBaseActivity) : RelativeLayout(qba) {
    // This is the last pagelet in stack
    fun peek(): BaseContainer {
        return getChildAt(lastChildIndex()) as BaseContainer
    }

    // User have the ability to give the index of the container (not necessarily at the top)
    fun peekAt(containerIndex: Int): BaseContainer {
        return getChildAt(containerIndex) as BaseContainer
    }

    // This is the second last pagelet in stack
    fun peekPenultimate(): BaseContainer {
        // With fewer than two containers getChildAt returns null and the cast to BaseContainer
        // throws.
        return getChildAt(lastChildIndex() - 1) as BaseContainer
    }

    fun push(baseContainer: BaseContainer) {
        addView(baseContainer)
    }

    fun removeView(baseContainer: BaseContainer?) {
        super.removeView(baseContainer)
    }

    fun size(): Int {
        return childCount
    }

    private fun lastChildIndex(): Int {
        return size() - 1
    }

    fun resetRootFragment(qbf: QBaseFragment?) {
        // Only one container must be present when resetting a RootFragment
        if (size() != 1) {
            QLog.fatal("ContainerStack", "ContainerStack resetRootFragment size is not 1")
        }

        (0 until size()).forEach {
            (peekAt(0) as RootContainer).resetRootFragment(qbf)
        }
    }

    init {
        id = QUtil.getNewViewId()
        // pages_hook must already be in the activity's layout, or addView is called on null.
        qba.findViewById<ViewGroup>(R.id.pages_hook).addView(this)
    }
}
