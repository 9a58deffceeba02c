package com.Renrivo.android.slitte.web.call

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.DeviceStateCall
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall
import com.Renrivo.android.chayns.calls.action.general.RegisterNetworkListenerCall
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.slitte.manager.DeviceManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.javaLogger.Log
import java.io.File
import kotlin.reflect.KFunction

class ChaynsDeviceFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {
    companion object {
        private val TAG = ChaynsDeviceFactory::class.java.simpleName
        private const val BYTES_PER_MB = 1024f * 1024f
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** The page's network listener; one per web view, a new registration replaces it. */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Checks the same field names against both device states and app permissions, then answers
     * once and synchronously.
     */
    fun getAccessState(fields: List<String>, callback: (currentAccessStates: GetAccessStateCall.AccessStateResult) -> Unit) {
        val activity = webView.getActivity()

        val currentDeviceStates = DeviceManager.checkDeviceStates(activity, fields)
        val currentAppStates = PermissionManager.getPermissionStates(activity, fields)

        callback.invoke(GetAccessStateCall.AccessStateResult(currentDeviceStates, currentAppStates))
    }

    /**
     * Answers the current network at once; with ongoing, every later change of the default
     * network answers again until the page registers anew.
     */
    fun registerNetworkListener(ongoing: Boolean, callback: (networkInfo: RegisterNetworkListenerCall.NetworkInfo) -> Unit) {
        val context = webView.getActivity().applicationContext
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback?.let { runCatching { connectivityManager.unregisterNetworkCallback(it) } }
        networkCallback = null

        callback(currentNetwork(context))
        if (!ongoing) return

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = answer()
            override fun onLost(network: Network) = answer()
            private fun answer() {
                mainHandler.post { callback(currentNetwork(context)) }
            }
        }.also { connectivityManager.registerDefaultNetworkCallback(it) }
    }

    private fun currentNetwork(context: Context): RegisterNetworkListenerCall.NetworkInfo {
        val info = NetworkUtils.getNetworkInfo(context)
            ?: return RegisterNetworkListenerCall.NetworkInfo(NetworkUtils.NetworkType.NO_NETWORK.value, false)
        return RegisterNetworkListenerCall.NetworkInfo(NetworkUtils.getType(info.type, info.subtype).value, info.isConnected)
    }

    /**
     * Memory in MB: total and available from the system, cached and swap from /proc/meminfo;
     * cpuUsage is the busy share (percent) of the CPU time since boot from /proc/stat. Values
     * the system does not let the app read are 0.
     */
    fun getDeviceState(callback: (deviceState: DeviceStateCall.DeviceStateInfo) -> Unit) {
        val memoryInfo = ActivityManager.MemoryInfo()
        (webView.getActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        val memInfo = readMemInfo()
        callback(
            DeviceStateCall.DeviceStateInfo(
                memoryInfo.totalMem / BYTES_PER_MB,
                memoryInfo.availMem / BYTES_PER_MB,
                (memInfo["Cached"] ?: 0L) / 1024f,
                (memInfo["SwapTotal"] ?: 0L) / 1024f,
                (memInfo["SwapFree"] ?: 0L) / 1024f,
                readCpuUsage()
            )
        )
    }

    /** The kB values of /proc/meminfo by name. */
    private fun readMemInfo(): Map<String, Long> = try {
        File("/proc/meminfo").readLines().mapNotNull { line ->
            val parts = line.split(':', limit = 2)
            parts.getOrNull(1)?.trim()?.substringBefore(' ')?.toLongOrNull()?.let { parts[0] to it }
        }.toMap()
    } catch (e: Exception) {
        Log.w(TAG, e, "meminfo not readable")
        emptyMap()
    }

    private fun readCpuUsage(): Float = try {
        val times = File("/proc/stat").useLines { it.first() }.trim().split(Regex("\\s+")).drop(1).map { it.toLong() }
        // user nice system idle iowait ...: idle and iowait are the idle time
        val idle = times[3] + times.getOrElse(4) { 0L }
        val total = times.sum()
        if (total > 0) 100f * (total - idle) / total else 0f
    } catch (e: Exception) {
        Log.w(TAG, e, "stat not readable")
        0f
    }

    /** Call ids: 76 network listener, 139 device state, 157 access state. */
    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(
            76 to ::registerNetworkListener,
            139 to ::getDeviceState,
            157 to ::getAccessState
        )
    }
}
