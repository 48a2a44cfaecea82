/*
 * Registers the handlers that react to web-view messages by changing navigation, host
 * configuration, cookies, login state, tabs and the sidebar. registerCallbacks pairs each
 * MessageDict entry through QMessageBroadcaster.register with either a reusable callback class or
 * an inline IMessageHandlerCallback lambda. Each lambda reads its fields from the JSON payload and
 * acts through the passed QWebViewController or through global state in QHost, QCookies and
 * QKeyValueStore. Because host and language changes are global, UPDATE_CONFIG and SWITCH_INSTANCE
 * both end by resetting activities, and UPDATE_CONFIG also posts RECREATE_ALL_ACTIVITIES back
 * through QMessageBroadcaster.handle.
 */
package com.caldavia.android.messages

import android.content.Context
import android.os.Bundle

import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.caldavia.android.Quora
import com.caldavia.android.components.activities.QuoraActivity
import com.caldavia.android.controls.QSideBarInterface
import com.caldavia.android.controls.login.LoginManager
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.logging.QSpeedLogger
import com.caldavia.android.logging.QSpeedMetric
import com.caldavia.android.messages.callbacks.DismissMessage
import com.caldavia.android.messages.callbacks.OpenUrlMessage
import com.caldavia.android.messages.callbacks.ShowActionviewMessage
import com.caldavia.android.messages.callbacks.ShowAskToolbarMessage
import com.caldavia.android.model.ContainerUIState
import com.caldavia.android.model.QCookies
import com.caldavia.android.model.QHost
import com.caldavia.android.model.QKeyValueStore
import com.caldavia.android.model.deeplink.DeepLinkHandler
import com.caldavia.android.silos.SiloUtils
import com.caldavia.android.util.NotificationsUtils
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

import org.json.JSONObject

object QActivityMessageHandler {

    /**
     * Log tag used by the error reports in the status-bar and signup handlers.
     */
    private val TAG = QUtil.makeTagName(QActivityMessageHandler::class.java)

    /**
     * Register callbacks for MessageDict messages.  These callbacks typically have direct effect on
     * the navigation stack or updating web views.
     */
    fun registerCallbacks() {
        QMessageBroadcaster.register(
            MessageDict.OPEN_URL,
            OpenUrlMessage()
        )

        // DISMISS and DISMISS_MODAL share DismissMessage and differ only by the constructor flag,
        // which is true for the modal variant.
        QMessageBroadcaster.register(
            MessageDict.DISMISS,
            DismissMessage(false)
        )

        QMessageBroadcaster.register(
            MessageDict.DISMISS_MODAL,
            DismissMessage(true)
        )

        QMessageBroadcaster.register(
            MessageDict.SHOW_ACTION_VIEW,
            ShowActionviewMessage()
        )

        QMessageBroadcaster.register(
            MessageDict.SHOW_ASK_TOOLBAR,
            ShowAskToolbarMessage()
        )

        QMessageBroadcaster.register(
            MessageDict.LOGIN_STATE_CHANGED,
            IMessageHandlerCallback { data, webViewController ->
                val isLoggedIn = data.getBoolean("isLoggedIn")
                // getBoolean throws JSONException when isLoggedIn is missing, which aborts the
                // handler, whereas optBoolean treats an absent userInitiatedLogout as false.
                val userInitiatedLogout = data.optBoolean("userInitiatedLogout")
                LoginManager.setLoginState(
                    isLoggedIn,
                    userInitiatedLogout,
                    webViewController.qBaseActivity
                )
            })

        QMessageBroadcaster.register(
            MessageDict.SET_STATUS_BAR_FOREGROUND,
            IMessageHandlerCallback { data, webViewController ->
                val containerUIState = webViewController.containerUIState

                val mode = data.getString("mode")
                // Only three mode strings are recognised. Any other value, such as light, is
                // logged as an error and mapped to UNSPECIFIED, the same result as systemDefault.
                containerUIState.statusBarColorMode = when (mode) {
                    "light__ignore_dark_mode" -> {
                        ContainerUIState.StatusIconColorMode.LIGHT_ICONS
                    }
                    "dark__ignore_dark_mode" -> {
                        ContainerUIState.StatusIconColorMode.DARK_ICONS
                    }
                    "systemDefault" -> {
                        ContainerUIState.StatusIconColorMode.UNSPECIFIED
                    }
                    else -> {
                        QLog.e(TAG, Exception("Unknown status bar color mode" + mode))
                        ContainerUIState.StatusIconColorMode.UNSPECIFIED
                    }
                }
                // When the controller has no navBar, the new mode is stored in containerUIState
                // but not applied here.
                webViewController.navBar?.applyFromContainerState(containerUIState)
            })

        QMessageBroadcaster.register(
            MessageDict.SWITCH_INSTANCE,
            IMessageHandlerCallback { data, _ ->
                QHost.setHost(data.getString("host"))
                // All three keys are read with getString, so a missing one throws JSONException
                // after the earlier setters have already changed QHost.
                QHost.setInstancePrefix(data.getString("instance_name"))
                QHost.setScheme(data.getString("scheme"))

                // Update all application cookies
                QCookies.setApplicationCookies()

                // Clear the stored language
                QKeyValueStore.remove("language")

                // Finish all existing activities
                Quora.finishQuoraActivities()
                // Cookies are refreshed only after host, prefix and scheme are set, and activities
                // are finished and reset last, after the stored language has been removed.
                Quora.resetActivities(Quora.getContext())
            })

        // Called when Javascript updates settings for push notifications
        QMessageBroadcaster.register(
            MessageDict.UPDATE_PUSH_NOTIFICATION_CATEGORIES,
            IMessageHandlerCallback { data, _ ->
                if (!data.has("categories")) {
                    // A payload without categories is a no-op.
                    return@IMessageHandlerCallback
                }

                val categories = data.getJSONObject("categories")
                val keys = categories.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // getJSONObject throws if a category value is not an object. Categories
                    // without a summary are skipped, so their templates are left untouched here.
                    val category = categories.getJSONObject(key)
                    if (category.has("summary")) {
                        NotificationsUtils.updateNotificationTemplate(
                            key, category.getString("summary")
                        )
                    }
                }
            })

        QMessageBroadcaster.register(
            MessageDict.UPDATE_CONFIG,
            IMessageHandlerCallback { data, webViewController ->
                var needToResetContext = false

                // optString returns an empty string for an absent key, and the code treats that as
                // no change. Each of the four host fields is updated only when it differs from the
                // current QHost value, and any such change sets needToResetContext. For example,
                // replacing host y with x triggers a reset, while resending the current host does
                // not.
                var newSubdomain = data.optString("subdomain")
                if ("" != newSubdomain && newSubdomain != QHost.subdomain()) {
                    needToResetContext = true
                    QHost.setSubdomain(newSubdomain)
                }

                val newHost = data.optString("host")
                if ("" != newHost && newHost != QHost.host()) {
                    needToResetContext = true
                    QHost.setHost(newHost)
                }

                val newInstancePrefix = data.optString("instance_name")
                if ("" != newInstancePrefix && newInstancePrefix != QHost.instancePrefix()) {
                    needToResetContext = true
                    QHost.setInstancePrefix(newInstancePrefix)
                }

                // Get scheme
                val newScheme = data.optString("scheme")
                if ("" != newScheme && newScheme != QHost.scheme()) {
                    needToResetContext = true
                    QHost.setScheme(newScheme)
                }

                // A language change only resets the context if a language was stored before
                val newLanguage = data.optString("language")
                val oldLanguage =
                    QKeyValueStore.getString("language")
                // The first stored language, when getString returns null, is saved without forcing
                // a reset. For example, old null with new fr stores fr quietly, while old en with
                // new fr also sets needToResetContext.
                if ("" != newLanguage && newLanguage != oldLanguage) {
                    if (oldLanguage != null) {
                        needToResetContext = true
                    }
                    QKeyValueStore.setString("language", newLanguage)
                }

                // Update all application cookies
                QCookies.setApplicationCookies()

                // Synchronize the language with the silo switcher
                SiloUtils.syncLanguage(Quora.getContext(), SiloUtils.SiloSwitchSource.SWITCHER)

                // The cookie refresh and language sync above run on every UPDATE_CONFIG, even when
                // nothing changed; the reset below runs only when some value did change.
                if (needToResetContext) {
                    // Starts the SILO_SWITCH speed metric before recreation is requested.
                    QSpeedLogger.startLogging(QSpeedMetric.SILO_SWITCH, null)
                    var sideBarInterface: QSideBarInterface? = null
                    if (webViewController.quoraActivity != null) {
                        sideBarInterface = webViewController.quoraActivity?.sideBar
                    }

                    if (sideBarInterface != null) {
                        // The listener is attached before closeSidebar is called, so the close is
                        // observed and RECREATE_ALL_ACTIVITIES is sent only once the sidebar
                        // reports it has closed.
                        sideBarInterface.addSideBarStateListener(object :
                            QSideBarInterface.QSideBarStateListener {
                            override fun onSideBarOpened() {
                                // Do nothing here
                            }

                            override fun onSideBarClosed() {
                                QMessageBroadcaster.handle(MessageDict.RECREATE_ALL_ACTIVITIES)
                            }

                            override fun onSideBarUpdateFraction(fraction: Float) {
                                // Do nothing here
                            }
                        })
                        sideBarInterface.closeSidebar(true)
                    } else {
                        // Without a sidebar, recreation is requested immediately.
                        QMessageBroadcaster.handle(MessageDict.RECREATE_ALL_ACTIVITIES)
                    }

                    // Runs right away on both paths, without waiting for the deferred
                    // RECREATE_ALL_ACTIVITIES from the sidebar listener.
                    Quora.resetActivities(Quora.getContext())
                }
            })

        QMessageBroadcaster.register(
            MessageDict.SET_DEFAULT_TAB_INFO,
            IMessageHandlerCallback { data, webViewController ->
                val quoraActivity = webViewController.quoraActivity
                if (quoraActivity != null) {
                    // The raw payload is passed to storeTabTitles. Nothing happens when there is
                    // no QuoraActivity or no tab bar.
                    quoraActivity.tabBar?.storeTabTitles(data)
                }
            })

        QMessageBroadcaster.register(MessageDict.RETRIEVE_COOKIE, IMessageHandlerCallback { data, webViewController ->
                val name = data.getString("name")
                val callbackName = data.getString("callbackId")
                // When getCookie returns null, JavaScript receives the value as an empty string.
                // The reply goes to the callback named by callbackId, echoing the requested name.
                var value: String? = QCookies.getCookie(name)
                val retValue = JSONObject()
                retValue.put("name", name)
                retValue.put("value", value ?: "")
                webViewController.invokeJavaScriptCallback(callbackName, retValue)
            })

        // The whole payload is forwarded. The handler does nothing when the controller has no
        // QuoraActivity.
        QMessageBroadcaster.register(
            MessageDict.PREFETCH_TABS,
            IMessageHandlerCallback { data, webViewController ->
                webViewController.quoraActivity?.preLoadTabFragments(data)
            })

        QMessageBroadcaster.register(
            MessageDict.LOG_SIGNUP_FOR_TRACKING,
            IMessageHandlerCallback { apiData, webViewController ->
                val activity = webViewController.qBaseActivity ?: return@IMessageHandlerCallback

                // An absent method becomes an empty string and is still logged, to Firebase
                // Analytics as sign_up and to the Facebook AppEventsLogger as
                // fb_mobile_complete_registration.
                val method = apiData.optString("method")
                val firebaseBundle = Bundle()
                firebaseBundle.putString("method", method)
                FirebaseAnalytics.getInstance(activity).logEvent("sign_up", firebaseBundle)

                val bundle = Bundle()
                bundle.putString("fb_registration_method", method)
                val fbAppEventLogger = AppEventsLogger.newLogger((activity as Context))
                fbAppEventLogger.logEvent("fb_mobile_complete_registration", bundle)

                QLog.e(TAG, Exception("Logging signup to our trackers with method " + method))

                DeepLinkHandler.logSignupAfterDeepLink()
            })

        QMessageBroadcaster.register(
            MessageDict.OPEN_SIDEBAR,
            IMessageHandlerCallback { _, webViewController ->
                val activity = webViewController.qBaseActivity

                // Other activity types are ignored. The sidebar is created on demand when the
                // activity has none yet, then opened with the AUTO source.
                if (activity !is QuoraActivity) {
                    return@IMessageHandlerCallback
                }
                if (activity.sideBar == null) {
                    activity.createSideBar()
                }
                activity.sideBar?.openSidebar(QSideBarInterface.SideBarOpenSource.AUTO)
            })

        QMessageBroadcaster.register(
            MessageDict.SWITCH_TO_BOTTOM_TAB,
            IMessageHandlerCallback { data, webViewController ->
                val baseActivity = webViewController.qBaseActivity
                if (baseActivity !is QuoraActivity) {
                    return@IMessageHandlerCallback
                }

                val activity = baseActivity
                val tabBar = activity.tabBar
                if (tabBar != null) {
                    // A missing tabName is passed on as an empty string, so selectTabByName
                    // decides what that selects.
                    val tabType = data.optString("tabName")
                    tabBar.selectTabByName(tabType)
                }
            })
    }
}
