/*
 * Adds a pagelet's fragment to the activity's fragment manager, wrapping it in a fresh
 * QbfViewWrapper, and removes it again on request. Every transaction is committed with
 * commitNowAllowingStateLoss, so it takes effect before the method returns, even after the
 * activity's state has been saved.
 */
package com.caldavia.android.pages.impl.pagelets

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.QTransactionHelper
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.pages.impl.stackswrappers.PStacksWrapper.RootFragmentLevel
import com.caldavia.android.pages.impl.utils.QbfViewWrapper
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

/* contains methods to manage a pagelet's qbf */
internal object ManageQbfs {
    private val TAG = QUtil.makeTagName(ManageQbfs::class.java)

    /* hook the pagelet's qbf into the view hierarchy */
    fun wrapQbf(
        qba: QBaseActivity, qbf: QBaseFragment, pagelet: BasePagelet?,
        rfl: RootFragmentLevel?
    ): QbfViewWrapper {
        val qvw = QbfViewWrapper(qba)
        // A new view id is needed because, at level NONE, the fragment is added into the container
        // with this id.
        qvw.id = QUtil.getNewViewId()
        qvw.qbf = qbf
        qvw.pagelet = pagelet
        // NONE adds the fragment into the wrapper view itself; FIRST adds it to
        // R.id.fragment_container and hides it in the same transaction, but only for a
        // QuoraActivity; null or other levels only log.
        when (rfl) {
            RootFragmentLevel.NONE -> {
                addLayoutToWrapper(qba, qbf.webViewController, qvw)
            }
            RootFragmentLevel.FIRST -> {
                if (qba is QuoraActivity) {
                    val ft = qba.supportFragmentManager.beginTransaction()
                    QTransactionHelper.add(
                        ft,
                        qbf as Fragment,
                        R.id.fragment_container,
                        null
                    )
                    QTransactionHelper.modify(QTransactionHelper.CMD.HIDE, ft, qbf as Fragment)
                    ft.commitNowAllowingStateLoss()
                }
            }
            else -> {
                QLog.e(TAG, "Invalid fragment level: $rfl")
            }
        }
        // Returned in every case with qbf and pagelet set, even when no fragment was added.
        return qvw
    }

    // temporarily attaches the wrapper so the fragment can be added into it
    private fun addLayoutToWrapper(
        qba: QBaseActivity, wvc: QWebViewController?,
        qbfViewWrapper: QbfViewWrapper
    ) {
        // The wrapper must be in the activity's view hierarchy while committing so the fragment
        // manager can find its container id; the synchronous commit builds the fragment's view
        // inside the wrapper before it is removed again.
        val wrapper = qba.findViewById<ViewGroup>(R.id.pagelet_wrapper_hook)
        wrapper.addView(qbfViewWrapper)
        val ft = qba.supportFragmentManager.beginTransaction()
        // The fragment comes from the controller, not from the qbf handed to wrapQbf.
        QTransactionHelper.add(ft, wvc?.qBaseFragment as Fragment?, qbfViewWrapper.id, null)
        ft.commitNowAllowingStateLoss()
        /* finish inflation and turn off wrapper */
        wrapper.removeView(qbfViewWrapper)
    }

    /* remove the pagelet's qbf */
    fun detachQbf(qba: QBaseActivity, qbf: QBaseFragment?) {
        // Removes the fragment synchronously; whichever wrapper held it stays with its pagelet.
        val ft = qba.supportFragmentManager.beginTransaction()
        QTransactionHelper.modify(QTransactionHelper.CMD.REMOVE, ft, qbf as Fragment?)
        ft.commitNowAllowingStateLoss()
    }
}
