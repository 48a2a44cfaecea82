/*
 * Carries out a web page's request to open a URL. handle drops the request when the controller is
 * throttling page opens; otherwise it queues an OpenUrlMessageSync on PagesQueue. A request from
 * the sidebar is queued only after the sidebar has closed, and then against the controller of the
 * fragment that is visible at that point. When the queue runs the sync, openUrl reads the url,
 * target, html, namespace and navigation-bar flag from the JSON. It then picks a new fragment, an
 * ActionBarContentActivity, a custom tab, an external app, the image viewer or a pages-manager
 * page by Target, and for CURRENT or NONE also by the active container type.
 */
package com.caldavia.android.messages.callbacks

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import com.google.android.gms.common.util.Strings
import com.caldavia.android.R
import com.caldavia.android.components.activities.ActionBarContentActivity
import com.caldavia.android.components.activities.QBaseActivity
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.controls.QSideBarInterface
import com.caldavia.android.fragments.QbfStates
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.logging.QSpeedLogger
import com.caldavia.android.logging.QSpeedMetric
import com.caldavia.android.messages.IMessageHandlerCallback
import com.caldavia.android.messages.MessageDict
import com.caldavia.android.messages.MessageUtils
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.pages.api.ContainerType
import com.caldavia.android.pages.impl.sync.IPagesHandlerCallback
import com.caldavia.android.pages.impl.sync.PagesQueue
import com.caldavia.android.util.AnimationProvider
import com.caldavia.android.util.CustomTabsUtil
import com.caldavia.android.util.KeyboardUtil
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class OpenUrlMessage : IMessageHandlerCallback {
    override fun handle(jsonObject: JSONObject, webviewController: QWebViewController) {
        // The message is dropped here, not deferred, so nothing is queued and nothing needs
        // releasing.
        if (webviewController.shouldThrottlePageOpen()) {
            return
        }

        // Close the sidebar first and open the URL once it has closed.
        if (webviewController.isSideBar) {
            val qba = webviewController.getActivity()
            val activity = (qba as? QuoraActivity)
            // Only a QuoraActivity has the sidebar used below, so sidebar messages from any other
            // activity are dropped.
            if (activity == null) {
                return
            }

            val sideBar = activity.sideBar
            // The listener is one-shot: it removes itself on the first close and queues against
            // the visible fragment's controller instead of the sidebar's. If sideBar is null,
            // nothing is registered, closed or queued.
            sideBar?.addSideBarStateListener(object : QSideBarInterface.QSideBarStateListener {
                override fun onSideBarClosed() {
                    sideBar.removeSideBarStateListener(this)
                    val visibleFragment = activity.currentlyVisibleFragment
                    val visibleController =
                        if (visibleFragment != null) visibleFragment.webViewController else null
                    if (visibleFragment != null && visibleController != null) {
                        PagesQueue.csmPqAdd(visibleController, OpenUrlMessageSync(jsonObject, visibleController))
                    }
                }

                override fun onSideBarOpened() {}

                override fun onSideBarUpdateFraction(fraction: Float) {}
            })
            // The listener is registered before this call, so a close that completes inside
            // closeSidebar still triggers the open.
            sideBar?.closeSidebar(true)
        } else {
            PagesQueue.csmPqAdd(webviewController, OpenUrlMessageSync(jsonObject, webviewController))
        }
    }

    class OpenUrlMessageSync(
        private val mJsonObject: JSONObject,
        private val mWebviewController: QWebViewController
    ) : IPagesHandlerCallback {
        private val TAG: String = QUtil.makeTagName(OpenUrlMessageSync::class.java)

        /**
         * Captured when the sync is built, which is at queue time. openUrl reads qBaseActivity
         * again when it runs.
         */
        private val mQba: QBaseActivity? = mWebviewController.getQBaseActivity()

        override fun getClassName(): String {
            return TAG
        }

        override fun handle() {
            // Read before openUrl, so the release uses the container type from before any new page
            // is created.
            val type = mWebviewController.csmType
            if (!QbfStates.isDestroyed(mWebviewController)) {
                try {
                    openUrl()
                } catch (ex: JSONException) {
                    val msg = String.format(
                        Locale.US,
                        "OpenUrlMessage JSONException [data=%s][qwvf=0x%08x]: %s",
                        mJsonObject, mWebviewController.hashCode(), ex
                    )
                    QLog.e(TAG, msg)
                }
            }

            // Reached whether the URL opened, was rate-limited or skipped, or failed with a logged
            // JSONException.
            PagesQueue.pqReleaseAndRun(mQba, type)
            KeyboardUtil.hideKeyboard(mQba as? Activity)
        }

        @Throws(JSONException::class)
        private fun openUrl() {
            // A rate-limited open returns quietly; handle still releases the queue afterward.
            if (!MessageUtils.rateLimit(MessageDict.OPEN_URL, mWebviewController)) {
                return
            }

            val referer = mWebviewController.getUrl()
            // getString throws JSONException when "url" is missing, and handle logs it. A missing
            // or empty target maps to NONE, and an unknown name maps to INVALID.
            var url = mJsonObject.getString(URL_KEY)
            var target =
                Target.getTargetFromName(mJsonObject.optString("target"))
            val hideNavigationBar = mJsonObject.optBoolean("hideNavigationBar", false)
            val navigationNamespace = mJsonObject.optString(
                NAMESPACE_KEY,
                OpenUrlMessage.DEFAULT_NAMESPACE_KEY
            )

            // Timing starts before the activity null check, so it also starts for opens that
            // return early.
            QSpeedLogger.startLogging(QSpeedMetric.NAVIGATION, url)

            var html: String? = null
            if (mJsonObject.has(HTML_KEY)) {
                html = mJsonObject.getString(HTML_KEY)
            }

            val qba = mWebviewController.qBaseActivity
            if (qba == null) {
                return
            }

            val pagesManager = qba.pagesManager
            val isAnon = QUtil.isURLAnonymous(url)
            // type is null when there is no pages manager. CURRENT and NONE then reach the
            // fatal-log branch.
            val type = pagesManager?.activeContainerType

            // Inside an action view, a discardable modal becomes an action view page instead of a
            // new fragment or activity.
            if (type == ContainerType.CT_ACTIONVIEW && target == Target.DISCARDABLE_MODAL) {
                target = Target.MODAL
            }
            when (target) {
                Target.BROWSER -> {
                    // BROWSER resolves paths starting with "/" against the QHost base URL, while
                    // LINKS passes the url through unchanged.
                    val context = mWebviewController.qBaseActivity ?: return
                    if (url.startsWith("/")) {
                        url = QHost.baseURLWithPath(url)
                    }
                    startCustomTab(context, url)
                }

                Target.CURRENT, Target.NONE -> when (type) {
                    ContainerType.CT_ROOT -> {
                        // The simple class name must match exactly, so a subclass of either
                        // activity falls through to the fatal log.
                        val className = qba.javaClass.simpleName
                        if (className == "QuoraActivity") {
                            val activity = mWebviewController.getQuoraActivity()
                            if (activity != null) {
                                activity.addNewFragment(url, referer, html, navigationNamespace, hideNavigationBar)
                            }
                        } else if (className == "ActionBarContentActivity") {
                            startActionBarContentActivity(qba, url, html, referer, isAnon)
                        } else {
                            val msg = String.format(
                                Locale.US,
                                "Bad activity for target=%s: %s",
                                target,
                                className
                            )
                            QLog.fatal(TAG, msg)
                        }
                    }

                    // type is non-null here only because pagesManager was non-null, so the
                    // assertions hold. The menu sheet is created without the url.
                    ContainerType.CT_MENUSHEET -> pagesManager!!.createMenuSheetPage()
                    ContainerType.CT_ACTIONVIEW -> pagesManager!!.createActionviewPage(
                        mJsonObject,
                        isAnon,
                        referer,
                        mWebviewController
                    )

                    else -> {
                        // Reached for any other container type, and for a null type when there is
                        // no pages manager.
                        val msg = String.format(
                            "Illegal container type in open url for target=%s: %s",
                            target,
                            type
                        )
                        QLog.fatal(TAG, msg)
                    }
                }

                Target.LINKS -> {
                    val context = mWebviewController.qBaseActivity ?: return
                    startCustomTab(context, url)
                }
                Target.EXTERNAL -> {
                    if (url.startsWith("/")) {
                        url = QHost.baseURLWithPath(url)
                    }
                    val uri = Uri.parse(url)
                    val externalIntent = Intent(Intent.ACTION_VIEW, uri)

                    // Try to force open in chrome if destination is quora.com
                    if (uri.toString().contains("caldavia.com")) {
                        // Any URL containing that text anywhere is pinned to the Chrome package.
                        // If Chrome is absent, the catch clears the package and retries.
                        externalIntent.setPackage("com.android.chrome")
                    }
                    // Needed so the external app starts in its own task rather than on this app's
                    // back stack.
                    externalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        qba.startActivity(externalIntent)
                    } catch (e: ActivityNotFoundException) {
                        // Fall back to any app that can handle the intent
                        externalIntent.setPackage(null)
                        try {
                            qba.startActivity(externalIntent)
                        } catch (ex: ActivityNotFoundException) {
                            QLog.e(TAG, String.format("No app available to open %s", url))
                        }
                    }
                }

                Target.IMAGE_VIEWER -> {
                    // A missing "position" object throws JSONException, which handle catches and
                    // logs, so the image is not opened.
                    val position = mJsonObject.getJSONObject("position")
                    qba.openImage(url, position, mWebviewController.webview as View)
                }

                Target.MAIN -> {
                    // MAIN clears overlay containers and dismisses the current
                    // ActionBarContentActivity, if the activity captured at queue time is one. It
                    // then opens the url in a fresh ActionBarContentActivity.
                    if (pagesManager != null) {
                        pagesManager.destroyOverlayContainers(null)
                    }
                    val actionBarContentActivity = (mQba as? ActionBarContentActivity)
                    if (actionBarContentActivity != null) {
                        actionBarContentActivity.dismiss()
                    }
                    startActionBarContentActivity(qba, url, html, referer, isAnon)
                }

                // The activity type is checked on the one captured at queue time, but the fragment
                // is added through the controller's current QuoraActivity.
                Target.DISCARDABLE_MODAL -> if (mQba is QuoraActivity) {
                    val activity = mWebviewController.getQuoraActivity()
                    if (activity != null) {
                        activity.addNewFragment(url, referer, html, navigationNamespace, hideNavigationBar)
                    }
                } else {
                    startActionBarContentActivity(qba, url, html, referer, isAnon)
                }

                Target.MODAL -> pagesManager?.createActionviewPage(
                    mJsonObject,
                    isAnon,
                    referer,
                    mWebviewController
                )

                // Replaces the current page's URL. Nothing happens when there is no pages manager.
                Target.RELOAD -> pagesManager?.replaceUrl(url)
                // Only a non-empty target that matches no name ends up here. The raw target text
                // is logged, not the url.
                Target.INVALID -> {
                    val msg = String.format(
                        Locale.US, "Invalid target: %s",
                        mJsonObject.optString("target")
                    )
                    QLog.fatal(TAG, msg)
                }
            }
        }

        /**
         * Builds a custom tab with a themed toolbar and exit animations, and pins it to the
         * package from CustomTabsUtil. If that package cannot handle it, the tab is retried with
         * no package, and a second failure is only logged.
         */
        private fun startCustomTab(context: Context, url: String) {
            val builder = CustomTabsIntent.Builder()
            builder.setToolbarColor(
                QThemeUtil.getThemeColor(context, R.attr.navbar_bg)
            )
            builder.setExitAnimations(
                context,
                AnimationProvider.customTabEnter(),
                AnimationProvider.customTabExit()
            )
            val chromeBuilder = builder.build()
            val packageNameForCustomTabs = CustomTabsUtil.getPackageNameForCustomTabs(context)
            chromeBuilder.intent.setPackage(packageNameForCustomTabs)

            try {
                chromeBuilder.launchUrl(context, Uri.parse(url))
            } catch (e: ActivityNotFoundException) {
                // Fall back to no preferred package
                chromeBuilder.intent.setPackage(null)
                try {
                    chromeBuilder.launchUrl(context, Uri.parse(url))
                } catch (ex: ActivityNotFoundException) {
                    // App unavailable for browsing
                    QLog.e(TAG, String.format("App unavailable for browsing %s", url))
                }
            }
        }

        /**
         * Starts a new ActionBarContentActivity with the url, the referer and an isEditorWebview
         * flag set to false. isAnon is added only when true.
         */
        private fun startActionBarContentActivity(
            qba: QBaseActivity,
            url: String,
            html: String?,
            referer: String?,
            isAnon: Boolean
        ) {
            val intent = Intent(
                qba,
                ActionBarContentActivity::class.java
            )
            intent.putExtra("url", url)
            intent.putExtra("referer", referer)
            intent.putExtra("isEditorWebview", false)

            // Html that is null, empty or whitespace-only counts as absent, so neither the flag
            // nor the store entry is written.
            if (html != null && !Strings.isEmptyOrWhitespace(html)) {
                intent.putExtra("hasCachedHtml", true)
                // The html is handed over through the key-value store rather than the Intent.
                QKeyValueStore.setString("cachedHtml", html)
            }

            if (isAnon) {
                intent.putExtra("isAnon", true)
            }

            qba.startActivity(intent)

            // The transition override has to follow startActivity to apply to this launch:
            // anonymous pages slide in from the bottom.
            if (isAnon) {
                qba.overridePendingTransition(R.anim.enter_bottom, R.anim.exit_fade)
            }
        }
    }

    /**
     * Each constant is matched by its exact lower-case name as sent in the message's "target"
     * field.
     */
    enum class Target(private val mName: String) {
        NONE("none"),
        MAIN("main"),

        // URL is opened in a custom tab
        LINKS("links"),
        BROWSER("browser"),
        EXTERNAL("external"),
        IMAGE_VIEWER("image_viewer"),
        DISCARDABLE_MODAL("discardable_modal"),
        MODAL("modal"),
        CURRENT("current"),
        RELOAD("reload"),
        INVALID("invalid");

        companion object {
            /**
             * Null or "" returns NONE, "modal" returns MODAL, and "Modal" returns INVALID because
             * the match is case-sensitive. The literal "invalid" also maps to INVALID.
             */
            fun getTargetFromName(name: String?): Target {
                if (name == null || name == "") {
                    return NONE
                }
                for (target in Target.entries) {
                    if (target.mName == name) {
                        return target
                    }
                }
                return INVALID
            }
        }
    }

    /**
     * JSON keys read by openUrl. DEFAULT_NAMESPACE_KEY is the namespace passed on when the message
     * has none.
     */
    companion object {
        const val URL_KEY: String = "url"
        const val NAMESPACE_KEY: String = "namespace"
        const val DEFAULT_NAMESPACE_KEY: String = "DEFAULT_NAMESPACE"
        const val FULL_HTML_NAMESPACE: String = "full_html"
        const val HTML_KEY: String = "html"
    }
}
