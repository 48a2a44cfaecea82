package com.caldavia.android.components.activities

import android.os.Bundle
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.model.ContainerUIState
import com.caldavia.android.util.StatusBarUtil

/**
 * A page on the whole screen, with no nav bar, drawn under the status bar: the sign-in and sign-up
 * page a logged-out user sees ("url" extra; callers also pass "hideTitle", which is always so here).
 */
class FullScreenActivity : ContentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.drawBehindStatusBar(this)
    }

    override fun shouldUseTransparentStatus(): Boolean {
        return true
    }

    /**
     * There is no nav bar to update.
     */
    override fun updateActionBar() {}

    /**
     * There is no nav bar that a page could set up.
     */
    override fun setContainerUIState(containerState: ContainerUIState, webViewController: QWebViewController) {}

    /**
     * A Google auto-login the page asked for has ended without signing in. The page is told, so it
     * can go on with its own sign-in or sign-up.
     */
    fun onAutoLoginFinished() {
        webViewController?.sendMessageToJavaScript(AUTO_LOGIN_FINISHED_JS_MESSAGE)
    }

    companion object {
        const val AUTO_LOGIN_FINISHED_JS_MESSAGE = "autoLoginFinished"
    }
}
