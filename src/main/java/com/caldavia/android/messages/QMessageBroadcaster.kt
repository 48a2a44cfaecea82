package com.caldavia.android.messages

import android.os.Looper
import com.caldavia.android.experiments.QSettingsManager
import com.caldavia.android.fragments.QbfStates
import com.caldavia.android.fragments.qwvf.QWebViewController
import com.caldavia.android.util.QHandler
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QRunnable
import com.caldavia.android.util.QThemeUtil
import com.caldavia.android.util.QUtil
import com.caldavia.android.videos.VideoAPI
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Dispatches messages to the callbacks registered per [MessageDict].
 * <p>
 * Callbacks are kept in a hashmap with one list per message. The list is copied
 * before dispatching, so callbacks may be added or removed while handling.
 */
object QMessageBroadcaster {
    val TAG = QUtil.makeTagName(QMessageBroadcaster::class.java)

    /**
     * Kotlin initializes members in textual order, so this map must stay above the init block,
     * whose register calls use it. Duplicates are kept: registering a handler twice makes it run
     * twice, and remove drops one copy only.
     */
    private val callbacks = HashMap<MessageDict, ArrayList<IMessageHandlerCallback>>()

    init {
        QActivityMessageHandler.registerCallbacks()
        QWebViewMessageHandler.registerCallbacks()
        QAuthMessageHandler.registerCallbacks()
        QSettingsManager.registerCallbacks()
        QShareMessageHandler.registerCallbacks()
        QFacebookMessageHandler.registerCallbacks()
        QUpdateAppMessageHandler.registerCallbacks()
        VideoAPI.registerCallbacks()
    }

    /**
     * takes parameters and creates and adds callback
     */
    @JvmStatic
    fun register(message: MessageDict, handler: IMessageHandlerCallback): IMessageHandlerCallback {
        var list = callbacks[message]
        if (list == null) {
            list = ArrayList()
            callbacks[message] = list
        }
        list.add(handler)
        return handler
    }

    /**
     * takes parameters and removes callback
     */
    fun remove(message: MessageDict, handler: IMessageHandlerCallback?) {
        if (callbacks.containsKey(message)) {
            callbacks[message]?.remove(handler)
        }
    }

    /**
     * Posts each callback registered for the message to the main thread,
     * passing the message data and the web view controller.
     * <p>
     * Caution: this takes messages both from inside the web view as well as
     * outside the web view! handlers should not perform actions that should
     * only be taken in response to a message from the web view unless they
     * double-check that webViewController actually corresponds to a valid
     * fragment.
     */
    @JvmStatic
    fun handle(
        message: MessageDict,
        data: JSONObject = JSONObject(),
        webViewController:
        QWebViewController = QWebViewController(null)
    ) {
        // The theme is applied right away on the calling thread, before any callback is posted and
        // even when none is registered.
        if (message == MessageDict.UPDATE_THEME) {
            QThemeUtil.setThemeFromJSMessage(data)
        }
        if (callbacks.containsKey(message)) {
            var handled = false
            // Each callback is posted on its own, so this method returns before any of them runs,
            // even when called on the main thread.
            callbacks[message]?.toList().orEmpty().forEach { callback ->
                val r = object : QRunnable(TAG) {
                    override fun tryRun() {
                        try {
                            if (message == MessageDict.SHOW_PMSG && QbfStates.isWebViewValid(webViewController)) {
                                callback.handle(data, webViewController)
                            } else if (message == MessageDict.RECREATE_ALL_ACTIVITIES || message == MessageDict.UPDATE_THEME) {
                                // Called regardless of the state of the fragment or web view
                                callback.handle(data, webViewController)
                            } else if (!QbfStates.isDestroyed(webViewController)) {
                                callback.handle(data, webViewController)
                            } else {
                                QLog.w(TAG, java.lang.String.format(Locale.US, "Skipping callback [%s] for null or destroyed qwvf: %s", message, webViewController))
                            }
                        } catch (e: JSONException) {
                            QLog.e(TAG, "JSONException while handling message: " + message.msgName + " with data: " + data, e)
                        }

                    }
                }
                QHandler(TAG, Looper.getMainLooper()).post(r)
                handled = true
            }
            // A message whose list is empty after removals still counts as unhandled and is logged
            // below.
            if (handled) {
                return
            }
        }
        QLog.i(TAG, "unhandled message: $message, $data")
    }
}
