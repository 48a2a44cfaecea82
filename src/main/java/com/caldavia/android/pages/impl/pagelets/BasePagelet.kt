/*
 * Ties a page's fragment to a QbfViewWrapper and keeps the pagelet's container and last saved
 * ContainerUIState. The constructors either build a bare wrapper around a given fragment, wrap an
 * existing fragment through ManageQbfs at a root level, or create a new web view fragment for a
 * URL and wrap that. The qbf and webViewController getters read through the wrapper, so they
 * return null until a wrapper is set.
 */
package com.caldavia.android.pages.impl.pagelets

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.fragments.qwvf.QWebViewFragment
import com.caldavia.android.model.ContainerUIState
import com.caldavia.android.model.QHost
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.containers.BaseContainer
import com.caldavia.android.pages.impl.stackswrappers.PStacksWrapper.RootFragmentLevel
import com.caldavia.android.pages.impl.utils.QbfViewWrapper

/**
 * Holds a page's fragment wrapper together with its container and UI state
 */
abstract class BasePagelet {
    var container: BaseContainer? = null
    var isDismissable = true
    /**
     * Starts as the default native state and changes only through saveContainerUIState.
     */
    var containerUIState = ContainerUIState.getDefaultNativeState()
        private set
    protected var mQba: QBaseActivity?
    protected var mQbfViewWrapper: QbfViewWrapper? = null
    var referer: String? = null
        protected set

    /**
     * No fragment transaction happens here; the wrapper exists only when an activity is given, and
     * the fragment is attached only if it is non-null.
     */
    constructor(qba: QBaseActivity?, qbf: QBaseFragment?) {
        mQba = qba
        if (mQba != null) {
            mQbfViewWrapper = QbfViewWrapper(mQba!!)
        }
        if (mQbfViewWrapper != null) {
            mQbfViewWrapper!!.pagelet = this
        }
        if (qbf != null && mQbfViewWrapper != null) {
            mQbfViewWrapper!!.qbf = qbf
        }
    }

    // the fragment exists
    constructor(qba: QBaseActivity?, qbf: QBaseFragment?, rfl: RootFragmentLevel?) {
        mQba = qba
        if (mQba != null && qbf != null) {
            // Needs both an activity and a fragment; otherwise the wrapper stays null.
            mQbfViewWrapper = ManageQbfs.wrapQbf(mQba!!, qbf, this, rfl)
        }
    }

    // the fragment doesn't exist yet and is created here
    constructor(ct: ContainerType?, qba: QBaseActivity?, url: String?) {
        mQba = qba
        // A null url falls back to the host's base URL.
        val urlToUse = url ?: QHost.baseURL()
        val wvc = if (ct != null) createQwvf(urlToUse, ct)?.webViewController else null
        // Only CT_ROOT maps to FIRST, which adds the fragment hidden to the main fragment
        // container; every other type, including null, maps to NONE.
        val fl = when (ct) {
            ContainerType.CT_ROOT -> {
                RootFragmentLevel.FIRST
            }
            else -> {
                RootFragmentLevel.NONE
            }
        }
        if (qba != null && wvc != null) {
            val wvcQbf = wvc.qBaseFragment
            if (wvcQbf != null) {
                // If no controller or no controller fragment comes back, the wrapper stays null.
                mQbfViewWrapper = ManageQbfs.wrapQbf(qba, wvcQbf, this, fl)
            }
        }
    }

    /**
     * Passes the active tab as the referring tab and forwards the container type only when early
     * web view controllers are allowed for it, else CT_UNINIT; returns null without an activity.
     */
    private fun createQwvf(url: String, containerType: ContainerType): QWebViewFragment? {
        val pm = mQba?.pagesManager
        val itl = pm?.internal
        val referringTab = itl?.activeQTab
        val ct = if (QWebViewFragment.useEarlyWebViewControllers(containerType))
            containerType else ContainerType.CT_UNINIT
        return mQba?.let { QWebViewFragment.newInstance(it, referringTab, ct, null, url) }
    }

    val qbf: QBaseFragment?
        get() = mQbfViewWrapper?.qbf
    val webViewController: QWebViewController?
        get() = mQbfViewWrapper?.webViewController
    /**
     * Reads the controller from the wrapped fragment itself rather than from the wrapper.
     */
    val url: String?
        get() {
            val qbf = qbf
            val wvc = qbf?.webViewController
            return wvc?.url
        }

    open fun appearWithAnimation(): Boolean {
        return true
    }

    /**
     * No-op here; RootPagelet overrides it to re-wrap its fragment.
     */
    open fun reset(qbf: QBaseFragment?, level: RootFragmentLevel?) {}
    /**
     * Only swaps the reference: it neither detaches the old fragment nor sets the new wrapper's
     * pagelet.
     */
    open fun setQbfViewWrapper(value: QbfViewWrapper) {
        mQbfViewWrapper = value
    }

    open fun saveContainerUIState(containerUIState: ContainerUIState) {
        this.containerUIState = containerUIState
    }

    val qbfViewWrapper: QbfViewWrapper?
        get() = mQbfViewWrapper
}
