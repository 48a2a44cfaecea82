package com.caldavia.android.pages.impl.containers

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.pages.impl.ContainerStackManager
import com.caldavia.android.pages.impl.pagelets.BasePagelet
import com.caldavia.android.pages.impl.pagelets.ManageQbfs
import com.caldavia.android.pages.impl.warming.WebViewWarmer

abstract class OverlayContainer(
    qba: QBaseActivity,
    csm: ContainerStackManager,
    protected val mWebViewWarmer: WebViewWarmer?
) : BaseContainer(qba, csm) {

    /**
     * Remove input pagelet from the stack. If its webview controller was requested for warming,
     * its QbfViewWrapper is recycled by the webview warmer instead of detaching the fragment.
     */
    override fun removePagelet(pagelet: BasePagelet) {
        // Unlike the base version, the pagelet's container reference is left in place.
        mBasePageletStack.remove(pagelet)
        val qbfViewWrapper = pagelet.qbfViewWrapper
        if (mContentHook != null) {
            mContentHook!!.removeView(qbfViewWrapper)
        }
        if (qbfViewWrapper != null) {
            val qwvc = qbfViewWrapper.webViewController
            // A wrapper whose controller was requested for warming goes to the warmer, and the
            // fragment is not detached. With no warmer, the return still skips the detach.
            if (qwvc != null && qwvc.isRequestedWarming) {
                mWebViewWarmer?.recycleQwvf(qbfViewWrapper)
                return
            }
        }
        ManageQbfs.detachQbf(mQba, pagelet.qbf)
    }
}
