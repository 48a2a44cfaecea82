package com.caldavia.android.pages.impl.warming

import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.pages.impl.animation.utils.PageAnimationUtils
import com.caldavia.android.pages.impl.containers.BaseContainer

object WarmingUtils {
    // TODO: More complexity possible here.
    // It is possible that the activeQwvf inside the container is not the warmed qwvf.
    // it is possible that the activeQwvf is a different qwvf
    // Ex case 1: the profile page loads before warming is done

    @JvmStatic
    fun runJavaScript(runJs: Boolean, container: BaseContainer?) {
        // Nothing happens when runJs is false, the container is null, or it has no active qwvf or
        // controller.
        if (!runJs || container == null) {
            return
        }

        val activeQwvf = container.activeQwvf
        if (activeQwvf != null) {
            val webViewController = activeQwvf.webViewController
            if (webViewController != null) {
                runJavaScript(runJs, webViewController)
            }
        }
    }

    private fun runJavaScript(runJs: Boolean, webViewController: QWebViewController?) {
        if (!runJs || webViewController == null) {
            return
        }

        // The JS is run by executeJSOnDelay, after its delay rather than at once.
        val pageAnimationUtils = PageAnimationUtils()
        pageAnimationUtils.executeJSOnDelay(webViewController)
    }
}
