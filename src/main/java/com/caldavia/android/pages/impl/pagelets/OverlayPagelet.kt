package com.caldavia.android.pages.impl.pagelets

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.qwvf.QWebViewFragment
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.utils.QbfViewWrapper
import org.json.JSONObject

/**
 * Abstract QWebViewFragment-container class that is overlaid on top of an existing page
 */
abstract class OverlayPagelet : BasePagelet {
    private var mAppearWithAnimation = false

    private var mShowOverlay = false

    /**
     * optString gives "" for a missing "url", which BasePagelet does not replace with the base
     * URL.
     */
    constructor(ct: ContainerType?, qba: QBaseActivity?, jsonData: JSONObject): super(
        ct,
        qba,
        /* QWebViewFragment is constructed with the overlay url */
        jsonData.optString("url")
    ) {
        setup(jsonData)
    }

    constructor(qba: QBaseActivity?, jsonData: JSONObject, qwvf: QWebViewFragment?): super(
        qba,
        qwvf
    ) {
        setup(jsonData)
    }

    private fun setup(jsonData: JSONObject) {
        // Both overlay flags default to true when their key is absent.
        mAppearWithAnimation = jsonData.optBoolean("appearWithAnimation", true)
        mShowOverlay = jsonData.optBoolean("showOverlay", true)
    }

    // the old qbf is detached before the new wrapper takes over
    public override fun setQbfViewWrapper(newQvw: QbfViewWrapper) {
        // With no activity the old fragment is not detached, but the wrapper is still replaced.
        mQba?.let {
            ManageQbfs.detachQbf(it, mQbfViewWrapper?.qbf)
        }
        // The back-reference is set before the wrapper is stored on this pagelet.
        newQvw.pagelet = this
        mQbfViewWrapper = newQvw
    }

    override fun appearWithAnimation(): Boolean {
        return mAppearWithAnimation
    }

    open val isAnon: Boolean get() {
        return false
    }

    fun showOverlay(): Boolean {
        return mShowOverlay
    }
}
