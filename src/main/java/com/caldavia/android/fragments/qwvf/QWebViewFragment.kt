/*
 * Hosts a web view inside a fragment and hands nearly all of its work to a QWebViewController. The
 * default constructor makes a new controller, while the controller constructor reuses one and
 * marks the fragment as a standalone container. The newInstance factory reuses a cached controller
 * for the URL when one exists, links controller, activity, container info and fragment, and puts
 * the URL in the arguments. onCreateView either returns the controller's existing view
 * (standalone) or builds one from the arguments. Lifecycle callbacks are passed to the controller
 * before super runs.
 */
package com.caldavia.android.fragments.qwvf

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.controls.QTab
import com.caldavia.android.fragments.QBaseFragment
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.containers.BaseContainer
import com.caldavia.android.util.QLog
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Locale

class QWebViewFragment : QBaseFragment {
    /**
     * Both constructors set it to a non-null controller, but its type is nullable, so every
     * forwarding member uses a null check or a safe call and falls back to a default.
     */
    private var mWebviewController: QWebViewController?
    private var standaloneContainer = false

    /**
     * standaloneContainer stays false, so onCreateView builds the view from the arguments and
     * onDestroy always tears the controller down.
     */
    constructor() : super() {
        mWebviewController = QWebViewController(this)
    }

    /**
     * The caller must still link the controller back to this fragment with setQWVF; newInstance
     * does this.
     */
    constructor(controller: QWebViewController) : super() {
        mWebviewController = controller
        standaloneContainer = true
    }

    private fun maybeCreateViewFromWebViewController(activity: QBaseActivity,
                                                     containerType: ContainerType) {
        // Only overlay containers build their view early, at factory time, before the fragment is
        // attached to anything.
        if (!useEarlyWebViewControllers(containerType)) {
            return
        }
        // The inflater comes from the activity because the fragment has no host yet at this point.
        val inflater = LayoutInflater.from(activity)
        createViewFromWebViewController(inflater, null)
    }

    /**
     * With no arguments, initArgs is set to null, and the controller creates its view without a
     * URL or flags.
     */
    private fun createViewFromWebViewController(inflater: LayoutInflater,
                                                container: ViewGroup?): View? {
        var view: View? = null
        if (mWebviewController != null) {
            val bundle = arguments
            var init: ControllerInitArgs? = null
            if (bundle != null) {
                init = ControllerInitArgs().apply {
                    url = bundle.getString("url")
                    hasCachedHtml = bundle.getBoolean("hasCachedHtml", false)
                    // The namespace is read only when cached HTML is flagged; otherwise it keeps
                    // its default in ControllerInitArgs.
                    if (hasCachedHtml) namespace = bundle.getString("namespace")
                    requestedWarming = bundle.getBoolean("requestWarming", false)
                    disablePullToRefresh = bundle.getBoolean("disablePullToRefresh", false)
                }
            }

            // This holds when there are no arguments or when there is no parent fragment, so an
            // argument-less child fragment is retained too.
            if (bundle == null || parentFragment == null) {
                // Retain instance only for fragments that are not the child of another fragment.
                setRetainInstance(true)
            }
            // The init args must be set before onControllerCreateView so that the view is built
            // from them.
            mWebviewController!!.initArgs = (init)
            view = mWebviewController!!.onControllerCreateView(inflater, container)
        }
        return view
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is QBaseActivity) {
            mWebviewController?.qBaseActivity = (activity)
        } else {
            // The controller keeps no activity in this case, and the fragment goes on.
            QLog.fatal(TAG, "onAttach(): mQba not set. Mystery Activity: " + activity.javaClass.simpleName)
        }
    }

    val qBaseFragment: QBaseFragment
        get() = this

    override fun onDestroy() {
        // A standalone fragment whose controller asked for warming skips onControllerDestroy and
        // keeps its back-reference, so the controller survives for reuse. The flag is cleared on
        // both paths.
        if (standaloneContainer && (mWebviewController == null || mWebviewController!!.isRequestedWarming)) {
            standaloneContainer = false
            super.onDestroy()
            return
        }
        mWebviewController?.onControllerDestroy()
        mWebviewController?.setQWVF(null)
        standaloneContainer = false
        super.onDestroy()
    }

    override fun onPause() {
        if (mWebviewController != null) {
            mWebviewController!!.onControllerPause()
        }
        super.onPause()
    }

    override fun onResume() {
        if (mWebviewController != null) {
            mWebviewController!!.onControllerResume()
        }
        super.onResume()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The standalone view already exists, whether from a cached controller or from early
        // creation, so nothing is inflated here.
        if (standaloneContainer) {
            val view = mWebviewController?.view
            checkParent(view)
            return view
        }
        val view = createViewFromWebViewController(inflater, container)
        checkParent(view)
        return view
    }

    /**
     * Android throws if a view that already has a parent is added to a new one, so the old parent
     * is logged and the view is detached first.
     */
    private fun checkParent(view: View?) {
        if (view != null && view.parent != null) {
            // The view is still attached elsewhere: log the state and detach it from the old parent.
            val error = "onCreateView already has parent=%s this=%s"
            QLog.e(TAG,
                    String.format(Locale.US, error,
                            view.parent,
                            this))
            val sw = StringWriter()
            // When there is no fragment manager, only this fragment's own state is dumped.
            val manager = fragmentManager
            if (manager != null) {
                manager.dump("", null, PrintWriter(sw), null)
            } else {
                dump("", null, PrintWriter(sw), null)
            }
            QLog.e(TAG, sw.toString())
            QLog.e(TAG, "call removeView for parent view.")
            (view.parent as ViewGroup).removeView(view)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        if (mWebviewController != null) {
            mWebviewController!!.onActivityCreated()
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun setWebViewVisibility(visible: Int) {
        mWebviewController?.setWebViewVisibility(visible)
    }

    override val loadingState: LoadingState get() {
        // With no controller, the state reads as UNINITIALIZED.
        return mWebviewController?.loadingState ?: LoadingState.UNINITIALIZED
    }

    override fun onBackPressed(): Boolean {
        // Back presses are never consumed here, so the caller goes on with its own handling.
        return false
    }

    override val visibleWebviewView: View? get() {
        return mWebviewController?.webview as View?
    }

    override val visibleWebview: QWebView? get() {
        return mWebviewController?.webview
    }

    override val webViewController: QWebViewController? get() {
        return mWebviewController
    }

    override fun onDestroyView() {
        if (mWebviewController != null) {
            mWebviewController!!.onControllerDestroyView()
        }
        super.onDestroyView()
    }

    override fun needsLoadingStart(): Boolean {
        return mWebviewController?.needsLoadingStart() ?: false
    }

    override fun startLoading() {
        mWebviewController?.startLoading()
    }

    override fun onPageShow() {
        mWebviewController?.onPageShow()
    }

    /**
     * Asks the controller to scroll its webview to the top.
     */
    override fun scrollToTop() {
        mWebviewController?.scrollToTop()
    }

    fun reloadOrScrollToTop() {
        mWebviewController?.reloadOrScrollToTop()
    }

    override fun onPageHide() {
        mWebviewController?.onPageHide()
    }

    override fun sendMessageToJavaScript(messageName: String, data: JSONObject) {
        if (mWebviewController != null) {
            mWebviewController!!.sendMessageToJavaScript(messageName, data)
        }
    }

    fun sendMessageToJavaScript(messageName: String?) {
        if (mWebviewController != null) {
            mWebviewController!!.sendMessageToJavaScript(messageName)
        }
    }

    override fun setSwipeEnabled(swipeEnabled: Boolean) {
        if (mWebviewController != null) {
            mWebviewController!!.setSwipeEnabled(swipeEnabled)
        }
    }

    /**
     * This reads as 0 when there is no controller, and in that case the setter drops the value.
     */
    var viewPagerPosition: Int
        get() = mWebviewController?.viewPagerPosition ?: 0
        set(position) {
            if (mWebviewController != null) {
                mWebviewController!!.viewPagerPosition = position
            }
        }

    companion object {
        protected val TAG = "QWebViewFragment"

        @JvmField
        var fragmentThatLaunchedActivity: QWebViewFragment? = null

        /**
         * This links the controller back to the fragment but sets no activity, container info or
         * arguments.
         */
        @JvmStatic
        fun newInstance(controller: QWebViewController): QWebViewFragment {
            val f = QWebViewFragment(controller)
            controller.setQWVF(f)
            return f
        }

        /**
         * It returns a QWebViewFragment that has an already-created Webview, if one is available
         * in the webViewControllerCache. Otherwise it returns a QWebViewFragment with a new
         * WebViewController.
         * @param qba
         * @param qTab
         * @param ct
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(qba: QBaseActivity, qTab: QTab?,
                        ct: ContainerType, bc: BaseContainer?,
                        url: String? = null): QWebViewFragment {

            // A cached controller for this URL (which may be null) yields a standalone fragment
            // that reuses its view; otherwise a new controller is made.
            val controller = qba.webViewControllerFactory.getCachedWebViewController(url)
            val fragment = if (controller != null) {
                QWebViewFragment(controller)
            } else {
                QWebViewFragment()
            }

            // Both paths pass through here, so the activity, container info and back-reference are
            // set even on a reused controller.
            fragment.webViewController?.let {
                it.qBaseActivity = qba
                it.setContainerInfo(
                        qTab, ct, bc)
                it.setQWVF(fragment)
            }

            // Without a URL the fragment gets no arguments, so createViewFromWebViewController
            // passes null init args and retains the instance.
            if (url != null) {
                val bundle = Bundle()
                bundle.putString("url", url)
                fragment.arguments = bundle
            }

            // Early creation runs after the arguments are set so that the init args carry the URL.
            fragment.maybeCreateViewFromWebViewController(qba, ct)

            return fragment
        }

        @JvmStatic fun useEarlyWebViewControllers(containerType: ContainerType): Boolean {
            // For example, a container whose isOverlayContainer is true builds its view inside
            // newInstance, while others wait for onCreateView.
            return containerType.isOverlayContainer
        }
    }
}
