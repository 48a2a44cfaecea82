/*
 * Helpers for page transitions: static lookups of the activity's root and pages hook views,
 * showing or hiding the pages hook based on the top container's type, and pointing the toast queue
 * at a container. An instance re-runs a web page's scripts after a delay, starting one
 * HandlerTimer per call and keeping only weak references to the timers it started.
 */
package com.caldavia.android.pages.impl.animation.utils

import android.app.Activity
import android.view.View

import com.caldavia.android.R
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.managers.QToastManager
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.containers.BaseContainer
import com.caldavia.android.util.HandlerTimer
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.LazyStringBuilder
import com.caldavia.android.util.QUtil

import java.lang.ref.WeakReference
import java.util.LinkedList

class PageAnimationUtils {

    companion object {

        private val TAG = QUtil.makeTagName(PageAnimationUtils::class.java)

        /**
         * Find the Activity root hook view. In this case the id is: root_hook
         */
        @JvmStatic
        fun getRootHook(a: Activity): View = a.findViewById(R.id.root_hook)

        @JvmStatic
        fun getPagesHook(a: Activity): View = a.findViewById(R.id.pages_hook)

        /**
         * Any top container other than the root makes the pages hook VISIBLE; a CT_ROOT top
         * container sets it GONE, so it also takes no layout space.
         */
        fun setPagesHookVisibility(activity: Activity, ap: AnimationPackage) {
            val visibility = if (ap.topContainer.containerType != ContainerType.CT_ROOT) View.VISIBLE else View.GONE
            activity.findViewById<View>(R.id.pages_hook).setVisibility(visibility)
        }

        /**
         * Nothing happens when there is no toast manager; otherwise the queue gets this
         * container's toast view and its top fragment, which is null for an empty stack.
         */
        fun updateToastQueue(toContainer: BaseContainer) {
            val toastManager = QToastManager.getToastManager()
            if (toastManager != null) {
                toastManager.updateToastQueue(toContainer.toastContainer, toContainer.activeQbf)
            }
        }
    }

    private val JS_RUN_DELAY = 200

    /**
     * Weak references mean this list does not by itself keep a timer reachable.
     */
    private val activeTimers = LinkedList<WeakReference<HandlerTimer>>()

    fun executeJSOnDelay(webviewController: QWebViewController) {
        val handlerTimer = HandlerTimer(object : QRunnable(TAG) {
            public override fun tryRun() {
                // Re-runs the page's scripts and fires the load event
                val js = LazyStringBuilder()
                // Each body script with a non-empty src is added to head again as a new tag so it
                // loads again, each inline script goes through eval, and then a load event is
                // dispatched so load handlers run again.
                js.append(
                    "var scripts = Array.prototype.slice.call(document.body.getElementsByTagName(\"script\"));\n" +
                        "    for (var i = 0; i < scripts.length; i++) {\n" +
                        "        if (scripts[i].src != \"\") {\n" +
                        "            var tag = document.createElement(\"script\");\n" +
                        "            tag.src = scripts[i].src;\n" +
                        "            document.getElementsByTagName(\"head\")[0].appendChild(tag);\n" +
                        "        }\n" +
                        "        else {\n" +
                        "            eval(scripts[i].innerHTML);\n" +
                        "        }\n" +
                        "    }\n" +
                        " dispatchEvent(new Event('load'));"
                )

                // The ready listener is added before the script is sent, and it calls onPageShow
                // when the controller reports ready.
                webviewController.addOnReadyListener(object : QWebViewController.OnReadyListener {
                    override fun onReady() {
                        webviewController.onPageShow()
                    }
                })
                webviewController.invokeJavaScriptNoBuffer(js)
            }
        }, JS_RUN_DELAY, false)

        handlerTimer.start()
        activeTimers.add(WeakReference(handlerTimer))
    }
}
