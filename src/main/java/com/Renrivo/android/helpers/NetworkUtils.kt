/*
 * Reports device connectivity through the platform ConnectivityManager and publishes a
 * reachability result through the shared pingCheck flow. getNetworkInfo ranks each connected
 * network by converting its type and subtype with getType and comparing the NetworkType ordinals.
 * isNetworkAvailable reads the active network from SlitteApp.appContext and also supplies the
 * flow's starting value. ping runs a shell ping and, when it gets no reply, tries a TCP connect
 * before emitting the outcome into the same flow.
 */
package com.Renrivo.android.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.javaLogger.Log
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow

object NetworkUtils {
    private val TAG = NetworkUtils::class.java.name
    /**
     * The seed is computed once, when the object is first touched, so it is false if
     * SlitteApp.appContext is still null at that moment.
     */
    private val _pingCheck = NoCompareMutableStateFlow(isNetworkAvailable())
    val pingCheck: StateFlow<Boolean> = _pingCheck

    /**
     * Declaration order is the ranking used by getNetworkInfo, so moving an entry changes which
     * network wins.
     */
    enum class NetworkType(val value: Int) {
        NO_NETWORK(0),
        NETWORK_TYPE_UNKNOWN(1),
        IDEN(2),
        GPRS(3),
        EGDE(4),
        CDMA_1xRTT(5),
        CDMA_EVDO_0(6),
        CDMA_EVDO_A(7),
        CDMA_EVDO_B(8),
        UMTS(9),
        EHRPD(10),
        HSDPA(11),
        HSPA(12),
        HSPAP(13),
        HSUPA(14),
        LTE(15),
        WIFI(16),
        ETHERNET(17)
    }


    //get current connected Network Info
    @JvmStatic
    fun getNetworkInfo(_context: Context): NetworkInfo? {
        val cm = _context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfos = cm.allNetworkInfo
        var result: NetworkInfo? = null
        for (info in networkInfos) {
            if (info.isConnected) {
                val type = getType(info.type, info.subtype)
                if (result == null) {
                    result = info
                } else {
                    val typeSaved = getType(result.type, result.subtype)
                    // For example, a connected WIFI (ordinal 16) replaces a saved LTE (ordinal
                    // 15). An equal rank keeps the network found first.
                    if (type.ordinal > typeSaved.ordinal) {
                        result = info
                    }
                }
            }
        }
        // This is null when no network reports isConnected.
        return result
    }

    //is Network Available
    fun isNetworkAvailable(): Boolean {
        val context = SlitteApp.appContext ?: return false
        val connectivityManager = SlitteApp.appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // On M and later, a network counts as available if it has either the INTERNET or the
        // VALIDATED capability. Older releases rely only on isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val nw = connectivityManager.activeNetwork ?: return false
            val actNw = connectivityManager.getNetworkCapabilities(nw) ?: return false
            return when {
                actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> true
                actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> true
                else -> false
            }
        } else {
            val nwInfo = connectivityManager.activeNetworkInfo ?: return false
            return nwInfo.isConnected
        }

    }

    suspend fun ping(timeoutS:Int): Unit =
        coroutineScope {
            try {
                val runtime = Runtime.getRuntime()
                // "-c 1" sends one packet and "-W" takes the timeout in seconds. waitFor blocks
                // this thread until the process exits.
                val ping = runtime.exec("ping -c 1 -W $timeoutS 1.1.1.1")
                val result = ping.waitFor()
                // exit code 1 means no reply, so fall back to a socket connect
                if(result != 1)
                    // Any exit code other than 1 is reported directly. Only 0 emits true, so 2
                    // emits false without trying the fallback.
                    _pingCheck.emit(result == 0)
                else{
                    try {
                        Log.w(TAG, "Fallback ping 8.8.8.8")
                        val ipsocket = Socket()
                        // The timeout is given in milliseconds, so timeoutS = 3 becomes 3000. Any
                        // failure to connect to port 53 emits false.
                        ipsocket.connect( InetSocketAddress("8.8.8.8", 53), timeoutS * 1000)
                        ipsocket.close()
                        _pingCheck.emit(true)
                    }catch (e:Exception){
                        _pingCheck.emit(false)
                    }
                }
            } catch (t: Throwable) {
                // When exec, waitFor or emit throws, pingCheck keeps its previous value and only a
                // warning is logged.
                Log.w(TAG, t, "Failed to ping for offline view check")
            }
        }

    //get Connected Network Types
    @JvmStatic
    fun getType(type: Int, subType: Int): NetworkType {
        return when (type) {
            ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
            ConnectivityManager.TYPE_ETHERNET -> NetworkType.ETHERNET
            // For mobile connections, both NETWORK_TYPE_1xRTT and NETWORK_TYPE_CDMA map to
            // CDMA_1xRTT, and any unlisted subtype maps to NETWORK_TYPE_UNKNOWN.
            ConnectivityManager.TYPE_MOBILE -> when (subType) {
                TelephonyManager.NETWORK_TYPE_1xRTT -> NetworkType.CDMA_1xRTT
                TelephonyManager.NETWORK_TYPE_CDMA -> NetworkType.CDMA_1xRTT
                TelephonyManager.NETWORK_TYPE_EDGE -> NetworkType.EGDE
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> NetworkType.CDMA_EVDO_0
                TelephonyManager.NETWORK_TYPE_EVDO_A -> NetworkType.CDMA_EVDO_A
                TelephonyManager.NETWORK_TYPE_EVDO_B -> NetworkType.CDMA_EVDO_B
                TelephonyManager.NETWORK_TYPE_GPRS -> NetworkType.GPRS
                TelephonyManager.NETWORK_TYPE_HSDPA -> NetworkType.HSDPA
                TelephonyManager.NETWORK_TYPE_HSPA -> NetworkType.HSPA
                TelephonyManager.NETWORK_TYPE_EHRPD -> NetworkType.EHRPD
                TelephonyManager.NETWORK_TYPE_HSPAP-> NetworkType.HSPAP
                TelephonyManager.NETWORK_TYPE_HSUPA -> NetworkType.HSUPA
                TelephonyManager.NETWORK_TYPE_LTE -> NetworkType.LTE
                TelephonyManager.NETWORK_TYPE_UMTS -> NetworkType.UMTS
                TelephonyManager.NETWORK_TYPE_IDEN -> NetworkType.IDEN
                TelephonyManager.NETWORK_TYPE_UNKNOWN -> NetworkType.NETWORK_TYPE_UNKNOWN
                else -> NetworkType.NETWORK_TYPE_UNKNOWN
            }
            else -> NetworkType.NETWORK_TYPE_UNKNOWN
        }
    }

}
