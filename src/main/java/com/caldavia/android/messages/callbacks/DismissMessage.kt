/*
 * Turns a dismiss message into a queued page action that closes the active page, the overlay
 * containers, the root navigation stack or the hosting activity. handle() wraps the sending
 * controller in a DismissMessageSync and adds it to PagesQueue; when the queue later runs that
 * action, it decides what to close and then releases the queue so later actions can run. The
 * target controller and its tab, ignore flag and container type are read once at construction, so
 * page changes made before the action runs are not seen. mDismissAll chooses between closing
 * everything in a container and closing a single page.
 */
package com.caldavia.android.messages.callbacks

import android.app.Activity
import com.caldavia.android.components.activities.ActionBarContentActivity
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.controls.QTab
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.model.QEvents
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.sync.IPagesHandlerCallback
import com.caldavia.android.pages.impl.sync.PagesQueue
import com.caldavia.android.util.KeyboardUtil
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil
import org.json.JSONObject

/**
 * Handles a dismiss message.
 */
class DismissMessage(private val mDismissAll: Boolean) : IMessageHandlerCallback {

    override fun handle(data: JSONObject, webviewController: QWebViewController) {
        val action = DismissMessageSync(webviewController)
        // Queuing the action results in a later call to action.handle().
        PagesQueue.csmPqAdd(webviewController, action)
    }

    /**
     * Inner, so callbackWrapper() can read the outer mDismissAll.
     */
    inner class DismissMessageSync(webViewController: QWebViewController) : IPagesHandlerCallback {
        private val TAG = QUtil.makeTagName(DismissMessageSync::class.java)

        private val mQba: QBaseActivity? = webViewController.qBaseActivity
        private val mQueueTab: QTab? = webViewController.csmType  // the queue this action waits in
        private val mControllerToDismiss: QWebViewController?  // schedule the dismiss on the active page
        private val mCsmType: QTab?
        private val mIgnoreDismiss: Boolean?
        private val mContainerType: ContainerType?

        init {
            // Any link in this chain may be null; then the sending controller itself becomes the
            // target.
            val pm = mQba?.pagesManager
            val ac = pm?.activeContainer
            val qwv = ac?.activeQwvf
            mControllerToDismiss = if (qwv != null) qwv.webViewController else webViewController
            mCsmType = mControllerToDismiss?.csmType
            mIgnoreDismiss = mControllerToDismiss?.ignoreDismiss
            mContainerType = mControllerToDismiss?.containerType
        }

        private fun reportNullVariables() {
            QLog.e(TAG, "unexpected null variable(s) \n" +
                    "mQba: " + mQba + "\n" +
                    "mControllerToDismiss: " + mControllerToDismiss + "\n" +
                    "mCsmType: " + mCsmType + "\n" +
                    "mIgnoreDismiss: " + mIgnoreDismiss + "\n" +
                    "mQContainerType: " + mContainerType + "\n")
        }

        override fun handle() {
            // If any target value is missing, nothing is dismissed.
            if (mControllerToDismiss == null || mCsmType == null
                    || mIgnoreDismiss == null || mContainerType == null) {
                reportNullVariables()
                // Release the queue anyway, so later queued page actions can still run.
                PagesQueue.pqReleaseAndRun(mQba, mQueueTab)
                return
            }

            // The release here and below uses the target's tab, which can differ from mQueueTab
            // when the active page is not the sender.
            if (mIgnoreDismiss) {
                PagesQueue.pqReleaseAndRun(mQba, mCsmType)
                return
            }

            callbackWrapper()
            PagesQueue.pqReleaseAndRun(mQba, mCsmType)
        }

        private fun callbackWrapper() {
            // mQba is checked only here, because handle() still needs to release the queue when it
            // is null.
            if (mControllerToDismiss == null || mContainerType == null || mQba == null) {
                reportNullVariables()
                return
            }
            // The event is broadcast before the root-page check, so listeners hear it even when
            // the dismiss is then refused.
            QEvents.broadcastEvent(QEvents.Event.DISMISS_EVENT, mControllerToDismiss)

            val qa = mControllerToDismiss.quoraActivity
            // This refusal applies only when qa is non-null.
            if (qa != null && (mControllerToDismiss.isRootPage || mControllerToDismiss.isSideBar)) {
                QLog.e(TAG, "Dismiss called on a root page ${mControllerToDismiss.url}")
                return
            }

            // Placeholder containers are logged and nothing is closed.
            if (mContainerType.isPlaceHolder()) {
                QLog.fatal(TAG, String.format("Illegal container type: %s [%s] [%s]",
                        mContainerType,
                        mControllerToDismiss,
                        mControllerToDismiss.url))
                return
            }

            val actionBarContentActivity: ActionBarContentActivity?
            if (mContainerType == ContainerType.CT_ACTIONVIEW) {
                // in an action view, close all overlay containers or only the current page
                val pm = mQba.pagesManager

                // For example, with mDismissAll true in an action view, all overlay containers are
                // destroyed and the activity is dismissed; with it false, only one page is
                // destroyed.
                if (mDismissAll) {
                    pm?.destroyOverlayContainers(mContainerType)
                    actionBarContentActivity = mQba as? ActionBarContentActivity
                    actionBarContentActivity?.dismiss()
                } else {
                    pm?.destroyPage()
                }
            } else if (mContainerType == ContainerType.CT_ROOT && mDismissAll) {
                // A root container without mDismissAll falls through to the else branch and closes
                // the activity with RESULT_OK.
                qa?.clearRootNavigationStack()
            } else {
                mQba.setResult(Activity.RESULT_OK)
                mQba.dismiss()
            }

            // Reached after every branch that closes something, but not after the early returns
            // above.
            KeyboardUtil.hideKeyboard(mQba as Activity)
        }

        override fun getClassName(): String {
            return TAG
        }
    }

}
