/*
 * Reads an action view's options from JSON into fields that callers query: size, header
 * visibility, dismiss behaviour, title, close callback id, anonymity and whether a new container
 * is needed. Both constructors run the OverlayPagelet constructor first and then init, so init
 * sees whatever fragment wrapper the superclass set up. A title set here can later be replaced by
 * one from the container's page action options when the UI state is saved.
 */
package com.caldavia.android.pages.impl.pagelets

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.fragments.qwvf.QWebViewFragment
import com.caldavia.android.model.ContainerUIState
import com.caldavia.android.pages.api.ContainerType
import org.json.JSONObject

/*
 * Overlay pagelet for an action view, configured from its JSON options.
 */
class ActionviewPagelet : OverlayPagelet {
    /**
     * Raw "height" option, 0 when absent; init combines it with heightPercent to decide whether
     * the view opens full screen.
     */
    var height = 0
    var heightPercent = 0
    var isHeaderHidden = false
        private set
    private var mAllowTapBackgroundToDismiss = false
    var title: String? = null
    var isTitleSpecified = false
        private set
    private var mIsAnon = false
    private var mRequiresNewContainer = false
    var closeCallback: String? = null
        private set
    var referrerWebViewController: QWebViewController? = null
        private set

    constructor(
        qba: QBaseActivity?,
        jsonData: JSONObject,
        isAnon: Boolean,
        referer: String?,
        refererWebViewController: QWebViewController
    )
            : super(ContainerType.CT_ACTIONVIEW, qba, jsonData) {
        // This path has the superclass create a new web view fragment for the JSON "url" with
        // container type CT_ACTIONVIEW.
        init(jsonData, isAnon, referer, refererWebViewController)
    }

    /**
     * This path reuses an existing fragment instead of creating one.
     */
    constructor(
        qba: QBaseActivity?,
        jsonData: JSONObject,
        isAnon: Boolean,
        referer: String,
        refererWebViewController: QWebViewController,
        qwvf: QWebViewFragment?
    )
            : super(qba, jsonData, qwvf) {
        init(jsonData, isAnon, referer, refererWebViewController)
    }

    private fun init(
        jsonData: JSONObject,
        isAnon: Boolean,
        referer: String?,
        refererWebViewController: QWebViewController
    ) {
        height = jsonData.optInt("height")
        heightPercent = jsonData.optInt("heightPercent")
        mIsAnon = isAnon
        closeCallback = jsonData.optString("callbackId")
        isHeaderHidden = jsonData.optBoolean("hideNavigationBar")
        // Both tap-to-dismiss and dismissable default to true, so only an explicit false turns
        // them off.
        mAllowTapBackgroundToDismiss = jsonData.optBoolean("tapBackgroundToDismiss", true)
        isDismissable = jsonData.optBoolean("dismissable", true)
        // With a null fallback, a missing "title" key yields null, which leaves the title marked
        // as not specified.
        setTitleIfAny(jsonData.optString("title", null))

        this.referer = referer
        referrerWebViewController = refererWebViewController
        // a new container is required unless the options say otherwise
        mRequiresNewContainer = jsonData.optBoolean(NEW_CONTAINER_KEY, true)

        // no height, or a 0/100 percent height, means the action view is full screen
        val doOpenAsFullscreen = height == 0 && (heightPercent == 0 || heightPercent == 100)

        // a partial-height action view doesn't show the draft exit dialog
        if (!doOpenAsFullscreen) {
            // For example, height 0 with heightPercent 50 is not full screen and reaches this
            // line, while height 0 with heightPercent 100 is full screen and does not; a null
            // controller leaves nothing to change.
            webViewController?.shouldShowDraftExitDialog = false
        }
    }

    /**
     * A title in the page action options replaces the stored one; otherwise a title given at
     * construction is pushed into the state only where the state has none. Both branches then
     * store the state through the superclass.
     */
    override fun saveContainerUIState(containerUIState: ContainerUIState) {
        val pageActionOptions = containerUIState.pageActionOptions
        // favor those from javascript side first,
        // then the one passed from native side
        if (pageActionOptions != null && pageActionOptions.has("title")) {
            setTitleIfAny(pageActionOptions.optString("title", null))
        } else {
            if (isTitleSpecified) {
                containerUIState.updateTitleIfNotSpecified(title)
            }
        }
        super.saveContainerUIState(containerUIState)
    }

    /**
     * Keeps title non-null after every call: null gives isTitleSpecified false and an empty title,
     * while "Inbox" gives true and "Inbox".
     */
    private fun setTitleIfAny(t: String?) {
        isTitleSpecified = t != null
        title = if (isTitleSpecified) t else ""
    }

    fun allowTapBackgroundToDismiss(): Boolean {
        return mAllowTapBackgroundToDismiss
    }

    override val isAnon get() = mIsAnon

    /**
     * True unless the options explicitly set "newContainer" to false.
     */
    fun requiresNewContainer() = mRequiresNewContainer

    companion object {
        const val NEW_CONTAINER_KEY = "newContainer"
    }
}
