/*
 * Asks the system for a local Wi-Fi connection to one SSID with a passphrase, without requiring
 * internet access. The ConnectivityManager comes only from the three-argument constructor. The
 * WifiManager and callback passed to connectToNetwork hide the same-named fields, so the callback
 * given per call is the one registered.
 */
package com.zaltatro.common

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.util.Log

class WifiHelper() {
    /**
     * These fields are set only by the secondary constructor. An instance made with the
     * no-argument constructor throws UninitializedPropertyAccessException when connectToNetwork
     * reaches connectivityManager.
     */
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var wifiManager: WifiManager
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback

    constructor(cm: ConnectivityManager, wm: WifiManager, nc: ConnectivityManager.NetworkCallback) : this() {
        connectivityManager = cm
        wifiManager = wm
        networkCallback = nc
    }

    fun connectToNetwork(
        wifiManager : WifiManager,
        wifi: WifiNetwork,
        pass: String,
        networkCallback: ConnectivityManager.NetworkCallback
    ) {

        Log.d("WifiHelper","connectByWifiNetworkSpecifier: wifi=$wifi")
        val builder = WifiNetworkSpecifier.Builder().setSsid(wifi.getSsid())

        // Only "WPA3" selects a WPA3 passphrase. Every other value, including unknown ones, falls
        // back to WPA2.
        when(wifi.getSecurityType()){
            "N/A" -> builder.setWpa2Passphrase(pass)
            "WPA" -> builder.setWpa2Passphrase(pass)
            "WPA2" -> builder.setWpa2Passphrase(pass)
            "WPA3" -> builder.setWpa3Passphrase(pass)
            else -> builder.setWpa2Passphrase(pass)
        }

        // Local Wi-Fi connection to the device; it provides no internet access
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(builder.build())
            .build()

        // The connection outcome arrives asynchronously on the callback passed in, not as a return
        // value.
        connectivityManager.requestNetwork(networkRequest, networkCallback)
    }

    companion object

}
