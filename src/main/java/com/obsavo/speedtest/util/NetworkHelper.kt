/*
 * Reads connectivity state from the system services: the active network, whether it is connected
 * and of the Wi-Fi or mobile type, and the current Wi-Fi SSID.
 */
package com.obsavo.speedtest.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager

object NetworkHelper {

    /**
     * Null when the system reports no active network, which every check below treats as not
     * connected.
     */
    fun getActiveNetwork(context: Context): NetworkInfo? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo
    }

    fun isConnected(context: Context): Boolean {
        val network = getActiveNetwork(context)
        return network != null && network.isConnected
    }

    fun isWifi(context: Context): Boolean {
        val network = getActiveNetwork(context)
        // A network must be both connected and of the Wi-Fi type, so a Wi-Fi network that is still
        // connecting yields false.
        return network != null && network.isConnected && network.type == ConnectivityManager.TYPE_WIFI
    }

    fun isMobile(context: Context): Boolean {
        val network = getActiveNetwork(context)
        return network != null && network.isConnected && network.type == ConnectivityManager.TYPE_MOBILE
    }

    fun getWifiSsid(context: Context): String {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wifiManager.connectionInfo
        return info.ssid
    }

}
