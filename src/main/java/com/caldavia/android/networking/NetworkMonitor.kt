/*
 * Tracks device connectivity through one shared network callback and turns changes into broadcast
 * events and connection-state logs. startMonitoring gets the connectivity service, registers this
 * object as the callback and logs the start state. After that, the system calls onAvailable,
 * onLost and onCapabilitiesChanged, and screens call notifyActivityStart and notifyActivityEnd.
 * All paths except onAvailable go through one synchronized method that compares the live
 * connection with the last value stored in a field, so while the app runs only real changes are
 * logged. stopMonitoring unregisters the callback and logs the final state.
 */
package com.caldavia.android.networking

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.caldavia.android.logging.QDropOffLogger
import com.caldavia.android.logging.product_monitor.QProductMonitor
import com.caldavia.android.model.QEvents
import com.caldavia.android.util.QLog
import com.caldavia.android.util.QUtil

/**
 * Class for detecting network changes, and converting it to the appropriate broadcast events
 */
class NetworkMonitor private constructor() : ConnectivityManager.NetworkCallback() {
    /**
     * Each value is the state name sent with the connection log; APP_RUNNING is the only state
     * that is logged just when the connection changed.
     */
    enum class LogState(val value: String) {
        APP_START("app_start"), APP_RUNNING("app_running"), ACTIVITY_START(
            "screen_start"
        ),
        ACTIVITY_END("screen_end"), APP_STOP("app_stop")
    }

    private var connectivityManager: ConnectivityManager? = null
    private val TAG: String = QUtil.makeTagName(NetworkMonitor::class.java)
    /**
     * Last connection state seen by logConnectivityForAppState; it starts false, so a first check
     * while connected counts as a change.
     */
    private var connected = false

    fun startMonitoring(context: Context) {
        connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        try {
            // If registration throws, the error is only logged and no callbacks arrive, but
            // isConnected still answers from the manager.
            connectivityManager?.registerNetworkCallback(
                NetworkRequest.Builder().build(),
                this
            )
        } catch (e: SecurityException) {
            QLog.e(this, "Can't register network callback.")
        }
        // The start state is logged even when registration failed.
        logConnectivityForAppState(LogState.APP_START)
    }

    override fun onLost(network: Network) {
        logConnectivityForAppState(LogState.APP_RUNNING)
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        logConnectivityForAppState(LogState.APP_RUNNING)
    }

    override fun onAvailable(network: Network) {
        // Broadcasts on every call without the change check, so listeners may get this event again
        // from logConnectivityForAppState.
        super.onAvailable(network)
        QEvents.broadcastEvent(QEvents.Event.CONNECTION_AVAILABLE_EVENT, null)
    }

    /**
     * Asks the manager on every read; false when the manager is null (before startMonitoring) or
     * there is no active network.
     */
    val isConnected: Boolean
        get() = connectivityManager?.activeNetworkInfo?.isConnected ?: false

    /**
     * Logs the connectivity state when a screen is opened.
     */
    fun notifyActivityStart() {
        logConnectivityForAppState(LogState.ACTIVITY_START)
    }

    fun notifyActivityEnd() {
        logConnectivityForAppState(LogState.ACTIVITY_END)
    }

    fun stopMonitoring() {
        try {
            // Unregistering a callback that is not registered throws IllegalArgumentException,
            // which is caught; finally logs APP_STOP in either case.
            connectivityManager?.unregisterNetworkCallback(this)
        } catch (e: IllegalArgumentException) {
            QLog.e(this, "Network callback is already unregistered")
        } finally {
            logConnectivityForAppState(LogState.APP_STOP)
        }
    }

    /**
     * Synchronized so the read, compare and write of connected cannot interleave between system
     * callbacks and screen calls on other threads.
     */
    @Synchronized
    private fun logConnectivityForAppState(state: LogState) {
        val currentConnectedState = isConnected
        // Example: connected was true and is now false, so stateChanged is true, app_loses_network
        // is recorded and APP_RUNNING is logged; true then true only rebroadcasts availability.
        val stateChanged = connected != currentConnectedState
        connected = currentConnectedState
        if (state == LogState.APP_RUNNING) {
            // Broadcast that we have an active connection if we are connected
            if (connected) {
                QEvents.broadcastEvent(QEvents.Event.CONNECTION_AVAILABLE_EVENT, null)
            }
            if (stateChanged) {
                // If we just lost a network connection, log that state
                if (!connected) {
                    QDropOffLogger.recordDirectHomeEvent("app_loses_network")
                }

                // Log the network state to the api
                logConnectionStateToApi(state)
            }
        } else {
            // Start, stop and screen states are logged every time, whether or not the connection
            // changed.
            logConnectionStateToApi(state)
        }
    }

    private fun logConnectionStateToApi(state: LogState) {
        val connectivityManager = connectivityManager
        // The local copy lets the null check hold; the connected flag is sent as the text true or
        // false.
        if (connectivityManager != null) {
            QProductMonitor.logConnectionState(
                state.value,
                connected.toString()
            )
        } else {
            QLog.w(
                TAG,
                "ConnectivityManager is null when logging connectivity status for $state"
            )
        }
    }

    companion object {
        /**
         * Created eagerly; the private constructor makes this the only instance.
         */
        private val instance = NetworkMonitor()
        fun getInstance() = instance
    }
}
