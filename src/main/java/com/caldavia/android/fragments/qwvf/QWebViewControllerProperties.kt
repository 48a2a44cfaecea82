/*
 * Shared per-controller state read and written by the extension functions in
 * QWebViewControllerHelper.
 */
package com.caldavia.android.fragments.qwvf

class QWebViewControllerProperties {
    internal var systemVolumeObserver: SystemVolumeObserver? = null
    var registeredMessages: MutableSet<String> = java.util.HashSet()
    val messageNameToRunnable: HashMap<String, Runnable> = HashMap()
}
