/*
 * Reports whether the active network is connected and is Wi-Fi or mobile data, using the app-wide
 * context's connectivity service. A missing context, a missing service or no active network all
 * give false.
 */
package com.caldavia.android.util

import android.content.Context
import android.net.ConnectivityManager

import com.caldavia.android.Quora

object Reachability {

    @JvmStatic
    fun isReachableWifi(): Boolean = isReachableNetwork(ConnectivityManager.TYPE_WIFI)

    @JvmStatic
    fun isReachableWWan(): Boolean = isReachableNetwork(ConnectivityManager.TYPE_MOBILE)

    @JvmStatic
    fun isReachable(): Boolean = isReachableWifi() || isReachableWWan()

    /**
     * Only the single active network is checked, so isReachableWWan is false while Wi-Fi is active
     * even if mobile data is also up. A network that is still connecting gives false.
     */
    private fun isReachableNetwork(networkTypeId: Int): Boolean {
        val connectivityService = Quora.getContext()?.getSystemService(Context.CONNECTIVITY_SERVICE).let {
            if (it is ConnectivityManager) {
                it
            } else {
                null
            }
        }

        if (connectivityService == null) {
            return false
        }

        val info = connectivityService.activeNetworkInfo

        var isReachable = false
        if (info != null) {
            val isConnected = info.isConnected
            val isNetworkType = info.type == networkTypeId
            isReachable = isConnected && isNetworkType
        }

        return isReachable
    }
}
