@file:JvmName("QWebViewControllerKt")

package com.caldavia.android.fragments.qwvf

import android.os.Looper
import com.caldavia.android.util.QHandler

/**
 * Marks the message as registered. A runnable that was waiting for this message is removed
 * and posted to the main looper.
 */
fun QWebViewController.registerForMessage(messageName: String) {
    properties.registeredMessages.add(messageName)
    if (properties.messageNameToRunnable.containsKey(messageName)) {
        // Removing the runnable means it is posted at most once. Later registrations of the same
        // name post nothing.
        properties.messageNameToRunnable.remove(messageName)?.apply {
            QHandler(QWebViewController.TAG, Looper.getMainLooper()).post(this)
        }
    }
}

/**
 * Posts the runnable to the main looper if the message is already registered; otherwise keeps it
 * until the message gets registered.
 */
fun QWebViewController.runWhenMessageIsRegistered(messageName: String, runnable: Runnable) {
    if (properties.registeredMessages.contains(messageName)) {
        QHandler(QWebViewController.TAG, Looper.getMainLooper()).post(runnable)
    } else {
        // Only one runnable is kept per message. A second call before registration replaces the
        // first, which then never runs.
        properties.messageNameToRunnable[messageName] = runnable
    }
}
