/*
 * Extension functions on QWebViewController that record which message names the page has
 * registered, hold runnables until their message is registered, and start or stop a volume
 * observer that forwards each volume change to JavaScript as a "systemVolumeChanged" message.
 */
package com.caldavia.android.fragments.qwvf

import android.os.Looper
import com.caldavia.android.util.QHandler
import org.json.JSONObject

internal fun QWebViewController.registerForMessage(messageName: String) {
  properties.registeredMessages.add(messageName)
  // Registering the volume message also tries to start the observer, which still does nothing
  // unless the controller is showing.
  if (messageName == "systemVolumeChanged") {
    startSystemVolumeObserver()
  }
  // Run any runnables that were waiting on this message to be registered.
  properties.messageNameToRunnable.remove(messageName)?.let {
    QHandler(QWebViewController.TAG, Looper.getMainLooper()).post(it)
  }
}

/**
 * Returns early unless showing, registered and not already running, so repeated calls start at
 * most one observer.
 */
internal fun QWebViewController.startSystemVolumeObserver() {
  if (!isShowing) return
  if (!properties.registeredMessages.contains(
      "systemVolumeChanged")) return
  if (properties.systemVolumeObserver != null) return
  val context = qBaseActivity ?: return
  val observer =
    SystemVolumeObserver(context) { volume ->
      sendMessageToJavaScript(
          "systemVolumeChanged", JSONObject().put("volume", volume))
    }
  observer.start()
  properties.systemVolumeObserver = observer
}

internal fun QWebViewController.stopSystemVolumeObserver() {
  properties.systemVolumeObserver?.stop()
  properties.systemVolumeObserver = null
}

internal fun QWebViewController.runWhenMessageIsRegistered(messageName: String, runnable: Runnable) {
  if (properties.registeredMessages.contains(messageName)) {
    QHandler(QWebViewController.TAG, Looper.getMainLooper()).post(runnable)
  } else {
    // Only one runnable is kept per name, so a second call before registration replaces the first.
    properties.messageNameToRunnable.put(messageName, runnable)
  }
}
