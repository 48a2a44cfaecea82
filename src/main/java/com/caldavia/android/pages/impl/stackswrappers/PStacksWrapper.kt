/*
 * Reads and trims the per-tab container stacks, reaching each tab's ContainerStackManager through
 * the activity's PagesManager. Members without a tab argument use the PagesManager's active tab.
 * The clearing methods pop fragments one at a time and pass each to removeFragment. removeFragment
 * hides the page, hands its web view controller to the activity's factory, and removes the
 * fragment in a committed transaction.
 */
package com.caldavia.android.pages.impl.stackswrappers

import androidx.fragment.app.FragmentManager
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.controls.QTab
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.QTransactionHelper
import com.caldavia.android.pages.impl.ContainerStackManager
import com.caldavia.android.pages.impl.PagesManager
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

/**
 * This is primarily a getter class of containers and fragments
 * of the container stacks of each tab.
 */
class PStacksWrapper(private val mQba: QBaseActivity) {

    private val mPm: PagesManager? = mQba.pagesManager

    private val activeQTab: QTab?
        get() = mPm?.activeQTab


    /**
     * Pops the active fragment of the tab's top container. Returns null when the tab, its stack
     * manager or its top container is missing.
     */
    fun pop(
            qTab: QTab? = this.activeQTab
    ): QBaseFragment? {
        qTab ?: return null
        return getContainerStackManager(qTab)?.topContainer?.popActiveQbf()
    }

    fun clearStack(fm: FragmentManager, qTab: QTab) {
        QLog.i(TAG, "clearStack " + qTab.name)
        // Each pass removes one fragment. The loop stops once the tab is down to a single
        // container holding a single pagelet, so that bottom fragment stays.
        while (!isBottomFragment(qTab)) {
            removeFragment(fm, (this.pop(qTab)))
        }
    }

    fun clearRootStack(fm: FragmentManager, qTab: QTab) {
        getContainerStackManager(qTab)?.rootContainer?.run {
            QLog.i(TAG, "clearRootStack " + qTab.name + " " + pageletCount)
            // Keeps only the bottom pagelet of the root container; for example, a pageletCount of
            // 3 leads to two pops.
            while (pageletCount > 1) {
                removeFragment(fm, popActiveQbf())
            }
        }
    }

    private fun removeFragment(fm: FragmentManager, f: QBaseFragment?) {
        f?.run {
            onPageHide()

            webViewController?.run {
                QLog.i(TAG, "removeFragment $url")
            }

            mQba.webViewControllerFactory.recycleOrDestroy(webViewController)
        }

        // A transaction is begun and committed even when f is null.
        val ft = fm.beginTransaction()
        QTransactionHelper.modify(QTransactionHelper.CMD.REMOVE, ft, f)
        ft.commit()
    }

    val isBottomFragment: Boolean
        get() = this.isBottomFragment(activeQTab)

    fun isBottomFragment(qTab: QTab?): Boolean {
        qTab ?: return false
        val cs = getContainerStackManager(qTab)?.containerStack
                ?: return false

        // A missing tab or container stack gives false, as does more than one container or more
        // than one pagelet in the only container.
        return cs.size() == 1 && cs.peek().pageletCount == 1
    }

    val rootFragmentTop: QBaseFragment?
        get() = getRootFragmentTop(activeQTab)

    val rootFragmentPenultimate: QBaseFragment?
        get() = getContainerStackManager(activeQTab)?.rootContainer
                ?.run {
                    // For example, a pageletCount of 3 reads index 1; with a count of 1 the index
                    // passed is -1.
                    getPagelet(pageletCount - 2)?.qbf
                }

    fun getRootFragmentTop(qTab: QTab?): QBaseFragment? {
        qTab ?: return null

        return getContainerStackManager(qTab)?.rootContainer?.activeQbf
    }

    fun getRootFragmentBottom(qTab: QTab): QBaseFragment? {
        // Returns the fragment of the bottom pagelet of the root container.
        return getContainerStackManager(qTab)?.rootContainer?.getPagelet(0)?.qbf
    }

    enum class RootFragmentLevel {NONE, FIRST }

    /**
     * A null tab or a missing PagesManager yields null.
     */
    private fun getContainerStackManager(qTab: QTab?): ContainerStackManager? {
        qTab ?: return null
        return mPm?.getContainerStackManager(qTab)
    }

    companion object {
        val TAG = QUtil.makeTagName(PStacksWrapper::class.java)
    }

}
