/*
 * Reports whether the device's active network exists over a recognised transport, and whether that
 * transport counts as fast. isConnectedAndFast calls isConnected first, then queries the
 * ConnectivityManager again and classifies the transport. Cellular links go to
 * isCellularNetworkTypeFast, which maps a TelephonyManager network type to fast or slow. Both
 * public methods branch on the Android version: from Marshmallow on they read the
 * NetworkCapabilities of activeNetwork, and before it they read the legacy NetworkInfo type and
 * subtype. Nothing is cached, and each call asks the system services afresh.
 */
package no.qualebex.collectorpro.domain.network

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager

import no.qualebex.collectorpro.domain.logging.LogUtility

import pub.devrel.easypermissions.EasyPermissions

class Connectivity(private val baseContext: Context) {
    companion object {
        private const val TAG = "Connectivity"
    }

    /**
     * Returns true when the active network uses Wi-Fi, cellular, Ethernet, USB, VPN or Bluetooth
     * transport, and branch order does not affect the answer because every listed transport yields
     * true. Only the transport is checked, not capabilities such as internet access or validation.
     */
    fun isConnected(): Boolean {
        val connectivityManager =
            baseContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        var returnVal: Boolean

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Starts false so that a missing active network or missing capabilities, which skip
            // the let blocks, report not connected without logging.
            returnVal = false
            connectivityManager.activeNetwork?.let { network ->
                connectivityManager.getNetworkCapabilities(network)?.let {  networkCapabilities ->
                    returnVal = when {
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB) -> true
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> true
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                        else -> {
                            // Reached only when a network exists but carries none of the listed
                            // transports.
                            LogUtility.i(TAG,"isConnected >> Not connected")
                            false
                        }
                    }
                }
            }
        } else {
            // A null activeNetworkInfo, meaning there is no default network, falls through the
            // elvis to false. USB has no legacy type in this list, so only five types are accepted
            // here.
            returnVal = connectivityManager.activeNetworkInfo?.run {
                when(this.type) {
                    ConnectivityManager.TYPE_WIFI -> true
                    ConnectivityManager.TYPE_MOBILE -> true
                    ConnectivityManager.TYPE_ETHERNET -> true
                    ConnectivityManager.TYPE_BLUETOOTH -> true
                    ConnectivityManager.TYPE_VPN -> true
                    else -> {
                        LogUtility.i(TAG,"isConnected >> Not connected")
                        false
                    }
                }
            } ?: false
        }
        return returnVal
    }

    /**
     * Returns at the first matching transport, so branch order matters. A network reporting both
     * VPN and cellular transports is classed fast by the VPN branch before its cellular generation
     * is checked. Only cellular links are graded by generation.
     */
    fun isConnectedAndFast():Boolean {
        if (!isConnected()) {
            LogUtility.i(TAG,"isConnectedAndFast >> No connection.")
            return false
        }

        // The active network is looked up again rather than reused from isConnected, so it can
        // differ from the one that passed that check if it changed in between.
        val connectivityManager = baseContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.activeNetwork?.let { network ->
                connectivityManager.getNetworkCapabilities(network)?.let {  networkCapabilities ->
                    when {
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                            LogUtility.i(TAG,"isConnectedAndFast >> Fast connection. Connected via WIFI")
                            return true
                        }
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                            LogUtility.i(TAG,"isConnectedAndFast >> Fast connection. Connected via ethernet")
                            return true
                        }
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB) -> {
                            LogUtility.i(TAG,"isConnectedAndFast >> Fast connection. Connected via usb")
                            return true
                        }
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> {
                            LogUtility.i(TAG,"isConnectedAndFast >> Fast connection. Connected via bluetooth")
                            return true
                        }
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> {
                            LogUtility.i(TAG,"isConnectedAndFast >> Fast connection. Connected via vpn")
                            return true
                        }
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                            // From Nougat on, reading dataNetworkType needs READ_PHONE_STATE, so
                            // without that grant the link is assumed fast instead of graded.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                                !EasyPermissions.hasPermissions(baseContext, Manifest.permission.READ_PHONE_STATE)
                            ) {
                                // Review: Consider doing something here
                                LogUtility.i(TAG, "READ_PHONE_STATE permission not approved, returning fast connection")
                                return true
                            }
                            val telephonyManager = baseContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                            // Nougat and later read dataNetworkType, and older versions read
                            // networkType. For example, LTE gives true and GPRS gives false.
                            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isCellularNetworkTypeFast(telephonyManager.dataNetworkType)) {
                                LogUtility.i(TAG, "isConnectedAndFast >> Fast connection. Connected via mobile data connection")
                                true
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && isCellularNetworkTypeFast(telephonyManager.networkType)) {
                                LogUtility.i(TAG, "isConnectedAndFast >> Fast connection. Connected via mobile data connection")
                                true
                            } else {
                                // No log is written here, because isCellularNetworkTypeFast
                                // already logged the slow type.
                                false
                            }
                        }
                        else -> {
                            LogUtility.i(TAG,"isConnectedAndFast >> Connected via unknown connection, returning as slow connection")
                            return false
                        }
                    }
                }
            }
            // Also reached when the second lookup finds no active network or no capabilities,
            // which reports slow.
            return false // must be after running fuction, without => not compiling
        } else {
            // connectionType stays null when there is no NetworkInfo, so no comparison matches and
            // the final branch reports slow.
            val networkInfo = connectivityManager.activeNetworkInfo
            val connectionType: Int?
            connectionType = networkInfo?.run { type }

            return if (connectionType == ConnectivityManager.TYPE_WIFI) {
                LogUtility.i(TAG,"isConnectedAndFast >> Fast connection. Connected via WIFI")
                true
            } else if (connectionType == ConnectivityManager.TYPE_ETHERNET) {
                LogUtility.i(TAG,"isConnectedAndFast >> Fast connection. Connected via ethernet")
                true
            } else if (connectionType == ConnectivityManager.TYPE_BLUETOOTH) {
                LogUtility.i(TAG,"isConnectedAndFast >> Fast connection. Connected via bluetooth")
                true
            } else if (connectionType == ConnectivityManager.TYPE_VPN) {
                LogUtility.i(TAG,"isConnectedAndFast >> Fast connection. Connected via vpn")
                true
            } else if (connectionType == ConnectivityManager.TYPE_MOBILE) {
                // For TYPE_MOBILE the subtype holds the TelephonyManager network type, so it is
                // graded by the same table as the newer path.
                val cellularNetworkType: Int? = networkInfo?.run { subtype }

                return if (isCellularNetworkTypeFast(cellularNetworkType!!)) {
                    LogUtility.i(TAG,"isConnectedAndFast >> Fast connection. Connected via mobile data connection")
                    true
                } else {
                    false
                }
            } else {
                LogUtility.i(TAG,"isConnectedAndFast >> Connected via unknown connection, returning as slow connection")
                false
            }
        }
    }

    /**
     * NR, LTE, HSPA+, HSPA, eHRPD, HSUPA, HSDPA, UMTS, EV-DO and EDGE count as fast. GPRS, CDMA,
     * 1xRTT, iDEN, unknown and any unlisted value count as slow and are logged.
     */
    private fun isCellularNetworkTypeFast(cellularNetworkType: Int): Boolean {
        return when (cellularNetworkType) {
            TelephonyManager.NETWORK_TYPE_NR -> true // 20
            TelephonyManager.NETWORK_TYPE_LTE -> true // 13
            TelephonyManager.NETWORK_TYPE_HSPAP -> true // 15
            TelephonyManager.NETWORK_TYPE_HSPA -> true // 10
            TelephonyManager.NETWORK_TYPE_EHRPD -> true // 14
            TelephonyManager.NETWORK_TYPE_HSUPA -> true // 9
            TelephonyManager.NETWORK_TYPE_HSDPA -> true // 8
            TelephonyManager.NETWORK_TYPE_UMTS -> true // 3
            TelephonyManager.NETWORK_TYPE_EVDO_A -> true // 5
            TelephonyManager.NETWORK_TYPE_EVDO_B -> true // 12
            TelephonyManager.NETWORK_TYPE_EVDO_0 -> true // 6
            TelephonyManager.NETWORK_TYPE_EDGE -> true // 2
            TelephonyManager.NETWORK_TYPE_GPRS -> logSlowConnection(cellularNetworkType) // 1
            TelephonyManager.NETWORK_TYPE_CDMA -> logSlowConnection(cellularNetworkType) // 4
            TelephonyManager.NETWORK_TYPE_1xRTT -> logSlowConnection(cellularNetworkType) // 7
            TelephonyManager.NETWORK_TYPE_IDEN -> logSlowConnection(cellularNetworkType) // 11
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> logSlowConnection(cellularNetworkType) // 0
            else -> logSlowConnection(cellularNetworkType)
        }
    }

    /**
     * Logs the raw type number and returns false, so each slow branch of the when is a single
     * call.
     */
    private fun logSlowConnection(cellularNetworkType: Int): Boolean {
        LogUtility.i(TAG,"Slow cellular connection with type: $cellularNetworkType")
        return false
    }
}
