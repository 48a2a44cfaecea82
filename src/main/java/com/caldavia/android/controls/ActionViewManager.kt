/*
 * Shows an action view on a QTab. addToStack picks or pushes an ActionviewContainer on the tab's
 * container stack and asks the controller factory for a web view controller. Once a controller
 * arrives, addToLayout wraps it in a fragment and pagelet, adds the pagelet to the container and
 * animates it over the container beneath.
 */
package com.caldavia.android.controls

import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.fragments.qwvf.QWebViewFragment
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.ContainerStackManager
import com.caldavia.android.pages.impl.PagesManager
import com.caldavia.android.pages.impl.animation.utils.AnimationPackage
import com.caldavia.android.pages.impl.containers.BaseContainer
import com.caldavia.android.pages.impl.containers.actionview.ActionviewContainer
import com.caldavia.android.pages.impl.pagelets.ActionviewPagelet
import com.caldavia.android.pages.impl.warming.WebViewControllerFactory
import org.json.JSONObject

/**
 * Handles showing ActionViews on QTabs.
 */
class ActionViewManager(private val qba: QBaseActivity) {
    /**
     * Throws NullPointerException at construction if the activity has no pages manager.
     */
    private val pagesManager: PagesManager = qba.pagesManager!!
    private val controllerFactory: WebViewControllerFactory = qba.webViewControllerFactory

    fun addToStack(jsonData: JSONObject, isAnon: Boolean, referer: String,
                   refererWebViewController: QWebViewController, qTab: QTab) {
        val containerStackManager = pagesManager.getContainerStackManager(qTab)!!
        val containerStack = containerStackManager.containerStack
        // Read before createContainer pushes anything, so it is the container beneath the new one;
        // when the active action view container is reused, it is that same container.
        val bottomContainer: BaseContainer = containerStack.peek()
        // newContainer defaults to true, so a fresh container is pushed unless the JSON sets it to
        // false.
        val topContainer = createContainer(containerStackManager, jsonData.optBoolean("newContainer", true))
        controllerFactory.getControllerWhenAvailable(jsonData.optString("html"),
                jsonData.optString("namespace", "DEFAULT_NAMESPACE"),
                jsonData.optString("url"),
                object : WebViewControllerFactory.OnControllerAvailable {
                    // The container chosen above is captured and used here, whenever the factory
                    // delivers the controller.
                    override fun onAvailable(webViewController: QWebViewController) {
                        webViewController.referer = referer
                        addToLayout(webViewController, qTab, topContainer,
                                bottomContainer, jsonData, isAnon, referer, refererWebViewController)
                    }
                })
    }

    private fun createContainer(containerStackManager: ContainerStackManager, requiresNewContainer: Boolean): ActionviewContainer {
        val containerStack = containerStackManager.containerStack
        // Reuse happens only when the active container is already an action view and the caller
        // allows it; the cast relies on the top of the stack being that active container.
        if (containerStackManager.isActiveContainerOfType(ContainerType.CT_ACTIONVIEW) && !requiresNewContainer) {
            return containerStack.peek() as ActionviewContainer
        }
        val container = ActionviewContainer(qba, containerStackManager, null)
        containerStack.push(container)
        return container
    }

    internal fun addToLayout(webViewController: QWebViewController, qTab: QTab,
                             topContainer: ActionviewContainer,
                             bottomContainer: BaseContainer, jsonData: JSONObject,
                             isAnon: Boolean, referer: String,
                             refererWebViewController: QWebViewController) {
        // Tags the controller with the tab and container before the fragment is built from it.
        webViewController.setContainerInfo(qTab, ContainerType.CT_ACTIONVIEW, topContainer)
        val qwvf = QWebViewFragment.newInstance(webViewController)
        val actionviewPagelet = ActionviewPagelet(qba, jsonData, isAnon, referer, refererWebViewController, qwvf)
        // The container closes through the pagelet's callback.
        topContainer.closeCallback = actionviewPagelet.closeCallback
        topContainer.addPagelet(actionviewPagelet)
        topContainer.runCreateTasks(actionviewPagelet)
        val ap = AnimationPackage(AnimationPackage.Direction.ADD_PAGE, topContainer, bottomContainer)
        val containerAnims = topContainer.containerAnimations
        // Without container animations the pagelet is still added, just not animated.
        if (containerAnims != null) {
            containerAnims.animatePageAdded(ap, actionviewPagelet.appearWithAnimation(), actionviewPagelet.showOverlay())
        }
    }
}
