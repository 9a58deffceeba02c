package com.Renrivo.android.slitte.web.call

import android.annotation.SuppressLint
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall
import com.Renrivo.android.chayns.calls.data.BluetoothEnabledCallResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.interfaces.PermissionCallback
import com.Renrivo.android.interfaces.PermissionSuccessCallback
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.getBleDevices
import com.Renrivo.android.slitte.web.startBleBeaconSearch
import kotlin.reflect.KFunction

/**
 * The handlers are reached only through the function references in initFactory, so they have no
 * direct callers.
 */
@Suppress("unused")
class ChaynsBluetoothFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    companion object {
        private const val TAG = "ChaynsBluetoothFactory"
    }

    fun enabledBluetooth(callback: (Boolean) -> Unit) {
        // When Bluetooth is already on, the caller gets true at once and no permission prompt is
        // shown.
        if (isBluetoothEnabledInner()) {
            callback(true)
        } else {
            PermissionManager.requestBluetoothPermissions(
                this.webView.activity,
                callback = object : PermissionSuccessCallback {
                    override fun onSuccess() {
                        // Registered before enableBluetooth so the result it triggers has a
                        // receiver. The cast throws if the reported value is not a Boolean.
                        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED) { param ->
                            callback(param as Boolean)
                        }
                        BluetoothManager.getInstance().enableBluetooth(webView.activity)
                    }
                })
        }
    }

    fun isBluetoothEnabled(interval: Int, ongoing: Boolean, getStatusChange: Boolean, callback: (BluetoothEnabledCallResponse) -> Unit) {
        BluetoothManager.getInstance().checkBluetoothStatus(interval, ongoing, getStatusChange, callback)
    }

    @SuppressLint("MissingPermission")
    fun bleScanDevices(enabled: Boolean, setupKey: String, callback: (Int) -> Unit) {
        PermissionManager.requestBluetoothPermissionsWithResult(
                webView.activity,
                callback = object : PermissionCallback {
                    // Runs for both outcomes of the permission request; granted is not passed on.
                    override fun onPermissionResult(granted: Boolean) {
                        BluetoothManager.getInstance().bleScanDevices(enabled, setupKey, callback)
                    }
                })
    }

    @SuppressLint("MissingPermission")
    private fun stopBleWifiScan() {
    }

    fun bleConnectWifi(setupKey: String, ssid: String, security: Int, key: String?, username: String?, password: String?, callback: (BleWifiConnectCall.BleConnectWifiCallResponse) -> Unit) {
        PermissionManager.requestBluetoothPermissions(
            this.webView.activity,
            callback = object : PermissionSuccessCallback {
                override fun onSuccess() {
                    // WebActivity takes the lambda itself, while SlitteActivity needs it wrapped
                    // in Callback. For any other activity type nothing runs and the callback is
                    // never invoked.
                    if (webView.activity is WebActivity) {
                        (webView.activity as WebActivity).bleConnectWifi(setupKey, ssid, security, key, username, password, callback)
                    } else if (webView.activity is SlitteActivity) {
                        (webView.activity as SlitteActivity).bleConnectWifi(setupKey, ssid, security, key, username, password, Callback(callback))
                    }
                }
            })
    }

    fun bleServer(enabled: Boolean, callback: (Any) -> Unit) {
        PermissionManager.requestBluetoothPermissions(
                webView.activity,
                callback = object : PermissionSuccessCallback {
                    override fun onSuccess() {
                        // Asks to turn Bluetooth on but does not wait for it, so the server
                        // request follows straight after.
                        if (!BluetoothManager.getInstance().isBluetoothEnabled) {
                            BluetoothManager.getInstance().enableBluetooth(webView.activity)
                        }
                        if (webView.activity is WebActivity) {
                            (webView.activity as WebActivity).bleServer(enabled, callback)
                        } else if (webView.activity is SlitteActivity) {
                            (webView.activity as SlitteActivity).bleServer(enabled,
                                    Callback(callback))
                        }
                    }
                })
    }

    fun startBleBeaconSearch(enable: Boolean, filter: Int, callback: (FindBleAirdentifyCall.FindBleDevicesRetValue) -> Unit, msg: String?) {
        PermissionManager.requestBluetoothPermissions(
                webView.activity,
                callback = object : PermissionSuccessCallback {
                    override fun onSuccess() {
                        // Moved onto the UI thread before the web view is called.
                        webView.activity.runOnUiThread {
                            webView.startBleBeaconSearch(enable, Callback(callback), filter, msg)
                        }
                    }
                })
    }

    fun getBleDevices(filter: Int?, callback: (GetBleDevicesCall.GetBleDevicesRetValue) -> Unit) {
        PermissionManager.requestBluetoothPermissions(
                webView.activity,
                callback = object : PermissionSuccessCallback {
                    override fun onSuccess() {
                        // Moved onto the UI thread before the web view is called. A null filter is
                        // passed through unchanged.
                        webView.activity.runOnUiThread {
                            webView.getBleDevices(Callback(callback), filter)
                        }
                    }
                })
    }

    fun setLanConfigOnBlePeripheral(setupKey: String, activeDhcp: Boolean, ipAddress: String?, defaultGateway: String?, dnsServer: String?, subnetMask: String?, callback: (SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse) -> Unit) {
        PermissionManager.requestBluetoothPermissions(
            this.webView.activity,
            callback = object : PermissionSuccessCallback {
                override fun onSuccess() {
                    // Same dispatch as bleConnectWifi: a plain lambda for WebActivity, a Callback
                    // wrapper for SlitteActivity.
                    if (webView.activity is WebActivity) {
                        (webView.activity as WebActivity).bleSetLanConfig(setupKey, activeDhcp, ipAddress, defaultGateway, dnsServer, subnetMask, callback)
                    } else if (webView.activity is SlitteActivity) {
                        (webView.activity as SlitteActivity).bleSetLanConfig(setupKey, activeDhcp, ipAddress, defaultGateway, dnsServer, subnetMask, Callback(callback))
                    }
                }
            })
    }

    private fun bleWifiScan(setupKey: String, callback: Callback<Any>) {
        PermissionManager.requestBluetoothPermissions(
                webView.activity,
                callback = object : PermissionSuccessCallback {
                    override fun onSuccess() {
                        if (webView.activity is WebActivity) {
                            (webView.activity as WebActivity).bleWifiScan(setupKey, callback)
                        } else if (webView.activity is SlitteActivity) {
                            (webView.activity as SlitteActivity).bleWifiScan(setupKey, callback)
                        }
                    }
                })
    }

    fun bleIdentifierAdvertised(enable: Boolean?): Boolean {
        return false
    }

    fun isBluetoothEnabledInner(): Boolean {
        return BluetoothManager.getInstance().isBluetoothEnabled
    }

    fun handleBleWifiScanCall(enabled: Boolean, setupKey: String?, callback: (Any) -> Unit) {
        // Disabling is handled before the key is checked, so a stop request needs no setupKey.
        if (!enabled) {
            stopBleWifiScan()
        } else if(setupKey == null) {
            // An enable request without a setupKey is dropped, and the callback is never invoked.
            return
        } else {
            bleWifiScan(setupKey, Callback(callback))
        }
    }

    // Maps chayns call ids to their handlers.
    override fun initFactory(): Map<Int, KFunction<*>> {
        // Call 149 covers both starting and stopping the Wi-Fi scan through its enabled flag.
        // isBluetoothEnabledInner is not listed here.
        return mapOf(44 to ::enabledBluetooth,
                45 to ::isBluetoothEnabled,
                148 to ::bleScanDevices,
                149 to ::handleBleWifiScanCall,
                150 to ::bleConnectWifi,
                156 to ::bleServer,
                179 to ::startBleBeaconSearch,
                180 to ::bleIdentifierAdvertised,
                204 to ::getBleDevices,
                275 to ::setLanConfigOnBlePeripheral)
    }
}
