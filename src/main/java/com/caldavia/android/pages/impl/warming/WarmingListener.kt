/*
 * Places an overlay pagelet on a container stack, using a web view fragment that may have been
 * prepared in advance. createWarmingListener chooses or pushes the target container and builds the
 * listener. A warmer may then call setUseWarmedQwvf, and later calls ready with a wrapper. ready
 * swaps in that wrapper when warmed use was requested, sets up the web view controller once, and
 * writes the supplied HTML into it. It then adds the pagelet to the target container with an
 * add-page animation.
 */
package com.caldavia.android.pages.impl.warming

import com.caldavia.android.R
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.controls.QTab
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.ContainerStackManager
import com.caldavia.android.pages.impl.animation.utils.AnimationPackage
import com.caldavia.android.pages.impl.animation.utils.IContainerAnimations
import com.caldavia.android.pages.impl.containers.BaseContainer
import com.caldavia.android.pages.impl.containers.actionview.ActionviewContainer
import com.caldavia.android.pages.impl.pagelets.ActionviewPagelet
import com.caldavia.android.pages.impl.pagelets.OverlayPagelet
import com.caldavia.android.pages.impl.utils.QbfViewWrapper
import com.caldavia.android.util.JSRunner
import com.caldavia.android.util.LazyStringBuilder
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import org.json.JSONObject

class WarmingListener private constructor(val csmType: QTab,
                                          jsonData: JSONObject,
                                          private val mBottomContainer: BaseContainer,
                                          private val mTopContainer: BaseContainer,
                                          private val mOverlayPagelet: OverlayPagelet,
                                          private val mContainerAnimations: IContainerAnimations?) {
    /**
     * optString gives an empty string for a missing key, so a page without "html" fails
     * hasValidBody and no HTML is injected.
     */
    private val mUrl: String = jsonData.optString("url")
    private val mHtmlBody: String = jsonData.optString("html")

    /**
     * Set on the first ready call and never replaced, so later calls skip the controller setup.
     */
    private var mWebViewController: QWebViewController? = null
    /**
     * Stays false unless setUseWarmedQwvf runs before ready. While it is false, the overlay
     * pagelet keeps its own wrapper, and the wrapper passed to ready only has to be non-null.
     */
    private var mUseWarmedQwvf: Boolean = false

    private fun replaceQbfViewWrapper(newQvw: QbfViewWrapper) {
        mOverlayPagelet.setQbfViewWrapper(newQvw)
    }

    fun ready(qbfViewWrapper: QbfViewWrapper?) {
        if (qbfViewWrapper == null) {
            return
        }

        configureQwvf(qbfViewWrapper)

        addPage()
    }

    private fun setupWebViewController() {
        if (mWebViewController != null) {
            return
        }

        // Read from the pagelet after configureQwvf has had the chance to replace its wrapper,
        // which is why that swap happens before this call.
        mWebViewController = mOverlayPagelet.webViewController
        mWebViewController?.let {
            it.setContainerInfo(csmType, mTopContainer.containerType, mTopContainer)
            it.setReferer(mOverlayPagelet.referer)
        }

        if (hasValidBody()) {
            setHtml(mWebViewController)
        }
    }

    private fun hasValidBody(): Boolean {
        return QUtil.isValidString(mHtmlBody)
    }

    private fun configureQwvf(qbfViewWrapper: QbfViewWrapper) {
        if (mUseWarmedQwvf) {
            replaceQbfViewWrapper(qbfViewWrapper)
        }

        setupWebViewController()
    }

    private fun setHtml(webViewController: QWebViewController?) {
        webViewController ?: return

        // Sets the URL first, then replaces the whole body element with the "html" value quoted as
        // a JavaScript string, then appends the theme CSS class.
        webViewController.setUrl(mUrl)

        val js = LazyStringBuilder().apply {
            append("document.body.outerHTML = "); append(QUtil.formatJsString(mHtmlBody))
        }
        webViewController.invokeJavaScriptNoBuffer(js)

        val getCssClass = LazyStringBuilder().apply {
            append(JSRunner.getJSToAppendCSSClass(QThemeUtil.getCssClassForTheme()))
        }
        webViewController.invokeJavaScriptNoBuffer(getCssClass)

        val webView = webViewController.webview
        // Without a web view, neither the background color nor the animation's run-JS flag is set.
        if (webView == null) {
            QLog.fatal(TAG, "webView is null for warmed controller")
            return
        }

        webViewController.activity?.let {
            webView.setBackgroundColor(QThemeUtil.getThemeColor(it, R.attr.color_bg_white))
        }
        mContainerAnimations?.setRunJs(true)
    }

    private fun addPage() {
        mTopContainer.addPagelet(mOverlayPagelet)
        mTopContainer.runCreateTasks(mOverlayPagelet)
        // mBottomContainer is the stack top captured before any push, so when no new container was
        // pushed, both ends of the animation are the same container.
        val ap = AnimationPackage(AnimationPackage.Direction.ADD_PAGE, mTopContainer, mBottomContainer)
        mContainerAnimations?.animatePageAdded(ap, mOverlayPagelet.appearWithAnimation(), mOverlayPagelet.showOverlay())
    }

    fun setUseWarmedQwvf() {
        mUseWarmedQwvf = true
    }

    companion object {
        val TAG = QUtil.makeTagName(WarmingListener::class.java)
        fun createWarmingListener(qba: QBaseActivity, containerType: ContainerType?,
                                  jsonData: JSONObject, containerStackManager: ContainerStackManager,
                                  overlayPagelet: OverlayPagelet): WarmingListener {

            val containerStack = containerStackManager.containerStack
            val container = containerStack.peek()
            val webViewWarmer = qba.getWebViewWarmer(jsonData)
            // The current top is reused only when a type was given, the active container has that
            // type, and the pagelet is not an action view pagelet asking for a new container.
            // Otherwise a fresh ActionviewContainer holding the warmer is pushed.
            val targetContainer = if (containerType != null && containerStackManager.isActiveContainerOfType(containerType) && !(overlayPagelet is ActionviewPagelet && overlayPagelet.requiresNewContainer())) {
                containerStack.peek()
            } else {
                val newContainer = ActionviewContainer(qba, containerStackManager, webViewWarmer)
                if (overlayPagelet is ActionviewPagelet) {
                    newContainer.closeCallback = overlayPagelet.closeCallback
                }
                containerStack.push(newContainer)
                newContainer
            }

            val containerAnimations = targetContainer.containerAnimations
            return WarmingListener(containerStackManager.csmType, jsonData, container, targetContainer, overlayPagelet, containerAnimations)
        }
    }
}
