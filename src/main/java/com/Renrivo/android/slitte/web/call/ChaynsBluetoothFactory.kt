/*
 * Bridges the Bluetooth calls of a chayns web page to Android. initFactory maps numeric call ids
 * to handler methods, and most handlers first request Bluetooth permissions through
 * PermissionManager. They then hand the work to BluetoothManager, to the hosting WebActivity or
 * SlitteActivity, or to the web view's BLE helpers. Classic Bluetooth (discovery, RFCOMM
 * connection, writing, pairing and connection events) is handled here directly. The open socket,
 * its device and the search and connection receivers live in the companion object, so every
 * factory instance shares them, and bluetoothWrite and getConnectedBluetoothDevice read the socket
 * that bluetoothConnect stored. Blocking socket work runs on background threads and posts its
 * result back to the UI thread.
 */
package com.Renrivo.android.slitte.web.call

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall
import com.Renrivo.android.chayns.calls.data.BluetoothDevice
import com.Renrivo.android.chayns.calls.data.BluetoothEnabledCallResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.data.ConnectedBluetoothDevice
import com.Renrivo.android.interfaces.PermissionCallback
import com.Renrivo.android.interfaces.PermissionSuccessCallback
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.getBleDevices
import com.Renrivo.android.slitte.web.startBleBeaconSearch
import com.renrivo.javaLogger.Log
import com.squareup.otto.Subscribe
import java.util.UUID
import kotlin.reflect.KFunction

@Suppress("unused")
class ChaynsBluetoothFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    companion object {
        private const val TAG = "ChaynsBluetoothFactory"

        // The classic connection and the receivers outlive the page's factory.
        private var socket: BluetoothSocket? = null
        /**
         * The device the shared socket was opened to; isConnected and getConnectedBluetoothDevice
         * report it only while the socket is connected.
         */
        private var socketDevice: android.bluetooth.BluetoothDevice? = null
        /**
         * Kept so the next bluetoothSearch call can unregister the receiver of the previous search
         * before registering a new one.
         */
        private var searchReceiver: BroadcastReceiver? = null
        /**
         * Kept so the next bluetoothConnectionListener call can replace or remove the active
         * receiver.
         */
        private var connectionReceiver: BroadcastReceiver? = null
    }

    /** Hands the state after the system's enable dialog to the page's BLUETOOTH_ENABLED callback. */
    private val bluetoothEnabledListener = object {
        // Otto delivers OnBluetoothEnabledCallback here only while enabledBluetooth has registered
        // this object.
        @Subscribe
        fun onBluetoothEnabled(event: OnBluetoothEnabledCallback) {
            // Unregisters first, so one event answers one enable request; enabledBluetooth
            // registers again for the next request.
            EventBus.getInstance().unregister(this)
            // Reports the adapter state read now, not anything carried by the event, so a declined
            // dialog yields false.
            webView.fireCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED, BluetoothManager.getInstance().isBluetoothEnabled)
        }
    }

    /**
     * Answers true at once without any permission request when Bluetooth is already on; otherwise
     * the answer arrives later through the BLUETOOTH_ENABLED callback fired by
     * bluetoothEnabledListener.
     */
    fun enabledBluetooth(callback: (Boolean) -> Unit) {
        if (isBluetoothEnabledInner()) {
            callback(true)
        } else {
            PermissionManager.requestBluetoothPermissions(
                this.webView.activity,
                callback = object : PermissionSuccessCallback {
                    override fun onSuccess() {
                        // The callback is stored before the enable request is made, so it is
                        // already in place when the listener fires BLUETOOTH_ENABLED.
                        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED) { param ->
                            callback(param as Boolean)
                        }
                        // Registered before enableBluetooth so the resulting event cannot arrive
                        // unheard.
                        EventBus.getInstance().register(bluetoothEnabledListener)
                        BluetoothManager.getInstance().enableBluetooth(webView.activity)
                    }
                })
        }
    }

    /**
     * Passes through to BluetoothManager without requesting permissions.
     */
    fun isBluetoothEnabled(interval: Int, ongoing: Boolean, getStatusChange: Boolean, callback: (BluetoothEnabledCallResponse) -> Unit) {
        BluetoothManager.getInstance().checkBluetoothStatus(interval, ongoing, getStatusChange, callback)
    }

    @SuppressLint("MissingPermission")
    fun bleScanDevices(enabled: Boolean, setupKey: String, callback: (Int) -> Unit) {
        PermissionManager.requestBluetoothPermissionsWithResult(
                webView.activity,
                callback = object : PermissionCallback {
                    // The granted flag is not checked; the scan is started or stopped whatever the
                    // permission result.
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
                    // WebActivity takes the Kotlin lambda, SlitteActivity takes it wrapped in
                    // Callback; with any other activity type nothing is called.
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
                        // Bluetooth is switched on first when it is off, then the server call is
                        // made without waiting for the result.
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

    fun startBleBeaconSearch(enable: Boolean, filter: Int?, callback: (FindBleAirdentifyCall.FindBleDevicesRetValue) -> Unit, msg: String?) {
        PermissionManager.requestBluetoothPermissions(
                webView.activity,
                callback = object : PermissionSuccessCallback {
                    override fun onSuccess() {
                        // The BLE helpers of the web view are invoked on the UI thread.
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
                    if (webView.activity is WebActivity) {
                        (webView.activity as WebActivity).bleSetLanConfig(setupKey, activeDhcp, ipAddress, defaultGateway, dnsServer, subnetMask, callback)
                    } else if (webView.activity is SlitteActivity) {
                        (webView.activity as SlitteActivity).bleSetLanConfig(setupKey, activeDhcp, ipAddress, defaultGateway, dnsServer, subnetMask, Callback(callback))
                    }
                }
            })
    }

    /**
     * Reached only through handleBleWifiScanCall when it has an enabled flag and a setupKey.
     */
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
        // enabled false stops the scan; enabled with a null setupKey returns without calling the
        // callback at all.
        if (!enabled) {
            stopBleWifiScan()
        } else if(setupKey == null) {
            return
        } else {
            bleWifiScan(setupKey, Callback(callback))
        }
    }

    // region classic Bluetooth: search, connect (RFCOMM), write, pair, connection listener

    /** Runs block with the adapter once the Bluetooth permissions were granted and Bluetooth is on. */
    private fun withBluetooth(block: (BluetoothAdapter, Context) -> Unit) {
        PermissionManager.requestBluetoothPermissions(
                webView.activity,
                callback = object : PermissionSuccessCallback {
                    override fun onSuccess() {
                        @Suppress("DEPRECATION")
                        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
                        // The application context is passed, so receivers registered by the block
                        // are not tied to the activity and can outlive the page.
                        block(adapter, webView.activity.applicationContext)
                    }
                })
    }

    private fun register(context: Context, receiver: BroadcastReceiver, vararg actions: String) {
        // Every given action goes into one filter, so one receiver serves them all.
        val filter = IntentFilter()
        actions.forEach { filter.addAction(it) }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * A null receiver is a no-op and a receiver that is no longer registered is ignored, so
     * callers may pass the stored field as it is.
     */
    private fun unregister(context: Context, receiver: BroadcastReceiver?) {
        try {
            receiver?.let { context.unregisterReceiver(it) }
        } catch (e: IllegalArgumentException) {
            // already unregistered
        }
    }

    /**
     * Converts a platform device into the chayns data type: name, address, service UUID strings
     * (null when the system has none cached), type, a bonded flag and the given connected flag.
     */
    @SuppressLint("MissingPermission")
    private fun toCallDevice(device: android.bluetooth.BluetoothDevice, connected: Boolean) = BluetoothDevice(
            device.name, device.address, device.uuids?.map { it.uuid.toString() }, device.type,
            device.bondState == android.bluetooth.BluetoothDevice.BOND_BONDED, connected)

    /**
     * True only for the device the shared socket was opened to, and only while that socket reports
     * connected.
     */
    private fun isConnected(device: android.bluetooth.BluetoothDevice): Boolean =
            socket?.isConnected == true && socketDevice?.address == device.address

    /** Found devices, then true when the discovery ends; a device paired meanwhile as ConnectedBluetoothDevice. */
    @SuppressLint("MissingPermission")
    fun bluetoothSearch(enabled: Boolean, callback: (Any?) -> Unit) {
        withBluetooth { adapter, context ->
            unregister(context, searchReceiver)
            searchReceiver = null
            adapter.cancelDiscovery()
            // With enabled false, the call only stops the search and sends no answer.
            if (!enabled) return@withBluetooth
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Null for DISCOVERY_FINISHED, which carries no device.
                    val device = intent.getParcelableExtra<android.bluetooth.BluetoothDevice>(android.bluetooth.BluetoothDevice.EXTRA_DEVICE)
                    when (intent.action) {
                        android.bluetooth.BluetoothDevice.ACTION_FOUND -> device?.let { callback(toCallDevice(it, isConnected(it))) }
                        android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED ->
                            if (device != null && intent.getIntExtra(android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE, -1) == android.bluetooth.BluetoothDevice.BOND_BONDED) {
                                callback(ConnectedBluetoothDevice(device.name ?: "", device.address, isConnected(device)))
                            }
                        // Example sequence for the page: a device, another device, then true when
                        // discovery ends.
                        BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> callback(true)
                    }
                }
            }
            register(context, receiver, android.bluetooth.BluetoothDevice.ACTION_FOUND,
                    android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            searchReceiver = receiver
            // If discovery cannot start, the page is told the search finished right away; the
            // receiver stays registered until the next call.
            if (!adapter.startDiscovery()) callback(true)
        }
    }

    /** Opens (or with connect false closes) the RFCOMM connection to mac on the service uuid. */
    @SuppressLint("MissingPermission")
    fun bluetoothConnect(mac: String?, uuid: String?, heartbeat: String?, connect: Boolean, callback: (Boolean) -> Unit) {
        // Any existing connection is closed first, even when reconnecting to the same device, and
        // connect false or a missing mac or uuid answers false.
        withBluetooth { adapter, _ ->
            try {
                socket?.close()
            } catch (e: Exception) {
                Log.w(TAG, e, "closing the connection failed")
            }
            socket = null
            socketDevice = null
            if (!connect || mac == null || uuid == null) {
                callback(false)
                return@withBluetooth
            }
            // connect() blocks until the link is up or fails, so it runs off the UI thread.
            Thread {
                var newSocket: BluetoothSocket? = null
                val connected = try {
                    // A running discovery is cancelled because it slows down an RFCOMM connection.
                    adapter.cancelDiscovery()
                    // An invalid mac or a malformed uuid string throws here and ends in the catch,
                    // which answers false.
                    val device = adapter.getRemoteDevice(mac)
                    newSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid))
                    newSocket.connect()
                    // Under the companion lock, a socket stored by a concurrent connect call is
                    // closed before this one replaces it, so only the latest connection is kept.
                    synchronized(ChaynsBluetoothFactory) {
                        try {
                            socket?.close()
                        } catch (e: Exception) {
                            Log.w(TAG, e, "closing the connection failed")
                        }
                        socket = newSocket
                        socketDevice = device
                    }
                    true
                } catch (e: Exception) {
                    // The half-opened socket is closed so a failed attempt leaves no open resource
                    // behind.
                    Log.w(TAG, e, "bluetoothConnect failed")
                    try {
                        newSocket?.close()
                    } catch (closeError: Exception) {
                        Log.w(TAG, closeError, "closing the connection failed")
                    }
                    false
                }
                webView.activity.runOnUiThread { callback(connected) }
            }.start()
        }
    }

    /** Writes data to the connected device; the page gets whether it was written. */
    fun bluetoothWrite(data: String, callback: (Any?) -> Unit) {
        // Captures the socket now; with none, the non-null assertion throws inside the try and the
        // page receives false.
        val connection = socket
        Thread {
            val written = try {
                // The string is sent as UTF-8 bytes and flushed so it leaves at once.
                connection!!.outputStream.apply { write(data.toByteArray()); flush() }
                true
            } catch (e: Exception) {
                Log.w(TAG, e, "bluetoothWrite failed")
                false
            }
            webView.activity.runOnUiThread { callback(written) }
        }.start()
    }

    /** Pairs with mac (connect) or removes the pairing; unpairAll removes every pairing first. */
    @SuppressLint("MissingPermission")
    fun bluetoothPair(mac: String?, connect: Boolean, unpairAll: Boolean, callback: (Boolean) -> Unit) {
        withBluetooth { adapter, context ->
            if (unpairAll) adapter.bondedDevices.forEach { removeBond(it) }
            if (mac == null) {
                // With no mac the answer equals unpairAll, so it is true only when all pairings
                // were removed.
                callback(unpairAll)
                return@withBluetooth
            }
            // getRemoteDevice throws on a malformed address, so the address is checked first and
            // answered with false.
            if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
                callback(false)
                return@withBluetooth
            }
            val device = adapter.getRemoteDevice(mac)
            if (!connect) {
                // Unpairing counts as done when the device is not bonded or removeBond succeeds.
                callback(device.bondState != android.bluetooth.BluetoothDevice.BOND_BONDED || removeBond(device))
                return@withBluetooth
            }
            // An existing pairing is reported as success without bonding again.
            if (device.bondState == android.bluetooth.BluetoothDevice.BOND_BONDED) {
                callback(true)
                return@withBluetooth
            }
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val changed = intent.getParcelableExtra<android.bluetooth.BluetoothDevice>(android.bluetooth.BluetoothDevice.EXTRA_DEVICE)
                    // Bond changes of other devices are ignored.
                    if (changed?.address != mac) return
                    // BONDED answers true and NONE answers false; BONDING maps to null and keeps
                    // waiting.
                    when (intent.getIntExtra(android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                        android.bluetooth.BluetoothDevice.BOND_BONDED -> true
                        android.bluetooth.BluetoothDevice.BOND_NONE -> false
                        else -> null
                    }?.let {
                        // The receiver removes itself on a final state, so the page gets exactly
                        // one answer for this pairing.
                        unregister(context, this)
                        callback(it)
                    }
                }
            }
            register(context, receiver, android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            // If bonding cannot start, no broadcast will follow, so the receiver is removed and
            // false is sent at once.
            if (!device.createBond()) {
                unregister(context, receiver)
                callback(false)
            }
        }
    }

    /** removeBond is not public API; false where the system lacks it. */
    private fun removeBond(device: android.bluetooth.BluetoothDevice): Boolean = try {
        // Looks up the no-argument removeBond by reflection; a missing method or failed call ends
        // in the catch as false.
        device.javaClass.getMethod("removeBond").invoke(device) as Boolean
    } catch (e: Exception) {
        Log.w(TAG, e, "removeBond failed")
        false
    }

    /** Each device that connects or disconnects, until disabled. */
    fun bluetoothConnectionListener(enabled: Boolean, callback: (Any?) -> Unit) {
        withBluetooth { _, context ->
            unregister(context, connectionReceiver)
            connectionReceiver = null
            if (!enabled) return@withBluetooth
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val device = intent.getParcelableExtra<android.bluetooth.BluetoothDevice>(android.bluetooth.BluetoothDevice.EXTRA_DEVICE) ?: return
                    // The connected flag is true for ACL_CONNECTED and false for ACL_DISCONNECTED.
                    callback(toCallDevice(device, intent.action == android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED))
                }
            }
            register(context, receiver, android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED, android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED)
            connectionReceiver = receiver
        }
    }

    /** The device of the open connection; null (no answer) without one. */
    fun getConnectedBluetoothDevice(callback: (Any?) -> Unit) {
        // A stored device whose socket is no longer connected counts as no device.
        val device = socketDevice?.takeIf { socket?.isConnected == true }
        callback(device?.let { toCallDevice(it, true) })
    }

    // endregion

    // Maps chayns call ids to their handlers.
    override fun initFactory(): Map<Int, KFunction<*>> {
        // The keys are the numeric call ids a page sends; each value is a method reference bound
        // to this instance.
        return mapOf(41 to ::bluetoothSearch,
                42 to ::bluetoothConnect,
                43 to ::bluetoothWrite,
                44 to ::enabledBluetooth,
                45 to ::isBluetoothEnabled,
                140 to ::bluetoothPair,
                146 to ::bluetoothConnectionListener,
                147 to ::getConnectedBluetoothDevice,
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
