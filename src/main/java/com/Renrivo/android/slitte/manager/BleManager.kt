/*
 * Connects an activity to two Bluetooth LE paths: a one-shot device scan run through a lazily
 * built device-control library instance, and a bound BleServerService used for serving, Wi-Fi
 * scanning, Wi-Fi connection and LAN setup on a peripheral. Scan results arrive asynchronously as
 * progress events and are turned into Blescan device builders before being passed to the caller's
 * callback. The service path relies on shared state set by the connection callbacks:
 * bleServer(true) has to bind first, and until onServiceConnected runs, the Wi-Fi and LAN methods
 * do nothing and call no callback.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.webkit.ValueCallback
import com.Renrivo.android.chayns.calls.action.general.BleServerCall
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall
import com.Renrivo.android.chayns.calls.data.BleCommand
import com.Renrivo.android.chayns.calls.data.BleServerResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.ble.BleServerService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.util.ProminentDisclosureUtil
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.renrivo.android.alldevices.AllDevicesAppSettings
import com.renrivo.android.alldevices.AllDevicesCMD.AllDevicesState.AllDevicesData
import com.renrivo.android.alldevices.AllDevicesModule
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionReceiver
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.loggerInterface.LogData
import java.util.ConcurrentModificationException
import unnamed.Blescan

class BleManager(private val activity: Activity) {

    /**
     * Set only in onServiceConnected and cleared on disconnect or unbind; null whenever the binder
     * was not a BleServerService.LocalBinder.
     */
    private var mBluetoothLeService: BleServerService? = null
    /**
     * Guards the Wi-Fi and LAN calls and prevents a second bind or an unbind without a bind; it
     * turns true only once the asynchronous connection completes, not when bindService is called.
     */
    private var bleServiceBounded = false
    /**
     * Kept so that onServiceConnected, which runs later, can pass the latest bleServer callback
     * into initialize.
     */
    private var bleServerCallback: Callback<Any>? = null
    private var deviceControlApp: DeviceControlApp? = null

    private val deviceControlAppInstance: DeviceControlApp?
        get() {
            // Built on first access only; if getInstance returns null, nothing is cached and the
            // next access tries again.
            if (deviceControlApp == null) {
                deviceControlApp = DeviceControlApp.getInstance(
                        SlitteApp.getAppContext()!!, deviceConnectionReceiver, Log.asLogInstance()
                )
                if (deviceControlApp != null) {
                    // The module settings here apply to commands sent through this library
                    // instance; the scan command below carries its own settings block in its JSON.
                    deviceControlApp!!.addModule(
                            AllDevicesModule.getInstance(
                                    deviceControlApp!!,
                                    AllDevicesAppSettings(30000, ""),
                                    DeviceCommandSettings(
                                            15000,
                                            10000, 10000,
                                            5000,
                                            5, BleScanMode.LOW_LATENCY, BleMatchMode.AGGRESSIVE,
                                            5, false, 50
                                    )
                            )
                    )
                }
                if (deviceControlApp != null) {
                    deviceControlApp!!.setTresholdRestartDeviceHint(0)
                }
                if (deviceControlApp != null) {
                    deviceControlApp!!.setGlobalCommandFinishedCallback(ChaynsBleDevicesFactory.commandFinishedCallback)
                }
            }
            return deviceControlApp
        }

    /**
     * Runs one scan command and reports every device found as a Blescan.BleDevice list; it returns
     * without calling the callback when the Bluetooth prominent disclosure was not granted or when
     * an exception escapes setup.
     */
    fun scanAllBleDevices(callback: ValueCallback<ArrayList<Blescan.BleDevice>?>) {
        try {
            if (!ProminentDisclosureUtil.wasBluetoothProminentDisclosureGranted()) {
                return
            }
            val deviceControlCommand = DeviceCommand.parseString(
                    "{" + "    \"actions\": [" + "      {" + "        \"type\": 0," + "        \"value\": 0" + "      }"
                            + "    ]," + "    \"booking\": {" + "      \"beginTimestampMs\": 1," + "      \"deviceId\": \"\","
                            + "      \"deviceName\": \"\"," + "      \"endTimestampMs\": 1," + "      \"id\": \"0\"\n    },\n"
                            + "    \"currentActionIndex\": 0," + "    \"executedBleReadCommandIds\": [],"
                            + "    \"finished\": false," + "    \"moduleType\": \"10\"," + "    \"settings\": {"
                            + "      \"actionPauseMs\": 5," + "      \"actionTimeoutMs\": 5000,\n" + "      \"authenticateTimeoutMs\": 15000,"
                            + "      \"connectTimeoutMs\": 1000," + "      \"forceAuthentificationRequest\": false," + "      \"matchMode\": 0,"
                            + "      \"maxCommandQueueSize\": 5,"
                            + "      \"scanMode\": 2," + "      \"scanTimeoutMs\": 5000"
                            + "    }" + "  }"
            )
            val deviceControlApp = deviceControlAppInstance
            if (deviceControlApp == null) {
                Log.e(TAG, "ScanAllBleDevices. No DeviceControlApp")
                callback.onReceiveValue(null)
                return
            }
            val bleDevices = ArrayList<Blescan.BleDevice>()
            // The progress lambda runs later, once per progress event, and bleDevices is shared by
            // those events.
            deviceControlApp.executeCommand(
                    deviceControlCommand
            ) { progress: DeviceProgress? ->
                try {
                    // Intermediate progress events are ignored; results are delivered on finish
                    // and also on error, so an error still yields whatever devices were found,
                    // possibly an empty list.
                    if ((progress?.progressType == ProgressType.ON_COMMAND_FINISHED) || (progress?.progressType == ProgressType.ON_COMMAND_ERROR)) {
                        // Iterating over a copy keeps the loop independent of later changes to the
                        // library's result collection.
                        val scanResult = progress!!.scanResult.toMutableList()
                        for (device in scanResult) {
                            // Each device is wrapped on its own, so one bad entry is logged and
                            // skipped while the rest are still added.
                            try {
                                val bleDevice = Blescan.BleDevice.newBuilder()
                                if (device.name != null) {
                                    bleDevice.displayName = device.name
                                }
                                if (device.mac != null) {
                                    bleDevice.macAddress = device.mac
                                }
                                // Data of any other type gives a null manufacturer and the field
                                // stays unset on the builder.
                                val data = device.data as? AllDevicesData
                                val manufacturerName = data?.manufacturer
                                if (manufacturerName != null) {
                                    bleDevice.manufacturerName = manufacturerName
                                }
                                // The scan sub-message is created only when there is signal data:
                                // rssi -60 with no txPower gives a scan holding only
                                // signalStrength -60, and a device with neither value is built
                                // with no scan at all.
                                var bleDeviceScan: Blescan.BleDeviceScan.Builder? = null
                                if (device.rssi != null) {
                                    bleDeviceScan = Blescan.BleDeviceScan.newBuilder()
                                    bleDeviceScan?.signalStrength = device.rssi.toInt()
                                }
                                val txPower =
                                    (device.data as? AllDevicesData)?.txPower
                                if (txPower != null) {

                                    // Create new scan if not already happened
                                    if (bleDeviceScan == null) {
                                        bleDeviceScan =
                                            Blescan.BleDeviceScan.newBuilder()
                                    }

                                    // Set measured power if possible
                                    if (bleDeviceScan != null) {
                                        bleDeviceScan.measuredPower = txPower!!.toInt()
                                    }

                                }

                                // Add built scan if possible
                                if (bleDeviceScan != null) {
                                    bleDevice.setBleDeviceScan(bleDeviceScan.build())
                                }

                                // Add built device
                                bleDevices.add(bleDevice.build())
                            } catch (cme: ConcurrentModificationException) {
                                cme.printStackTrace()
                                Log.e(TAG, cme, "ScanAllBleDevices, Could not add device (ConcurrentModificationException)")
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Log.e(TAG, e, "ScanAllBleDevices. Could not add device")
                            }
                        }
                        // Logs the raw result count, which can be larger than the list passed on
                        // when some devices failed to convert.
                        Log.v(TAG, "ScanAllBleDevices. Device result", LogData().add("size", scanResult.size))
                        callback.onReceiveValue(bleDevices)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, e, "ScanAllBleDevices. Failed to handle scanResult")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "ScanAllBleDevices. Failed to scan")
        }
    }


    /**
     * With enabled true, it resends connected devices if the singleton service is already running,
     * or otherwise binds once; with enabled false, it unbinds if bound and always answers with a
     * STOPPED status.
     */
    fun bleServer(enabled: Boolean, callback: Callback<Any>?) {
        val gattServiceIntent = Intent(activity, BleServerService::class.java)
        // Stored before binding because the callback is needed only after the asynchronous
        // connection succeeds.
        this.bleServerCallback = callback

        if (enabled) {
            // Singleton service is available, resending bluetooth callback
            if (SingletonServiceManager.bleServerService) {
                // If the singleton flag is set while this manager holds no service reference, the
                // safe call does nothing and the callback is not called.
                mBluetoothLeService?.sendConnectedDevices(callback)
            } else if (!bleServiceBounded) {
                activity.bindService(gattServiceIntent, mBleServiceConnection, Context.BIND_AUTO_CREATE)
            }
        } else {

            // Unbind and stop service
            if (bleServiceBounded) {
                // State is cleared by hand before unbinding because Android does not call
                // onServiceDisconnected after an explicit unbindService.
                mBluetoothLeService = null
                bleServiceBounded = false
                activity.unbindService(mBleServiceConnection)
            }

            // Callback
            if (callback != null) {
                // The STOPPED reply is sent even when nothing was bound, so a caller asking to
                // stop always gets an answer.
                val response = BleServerResponse()
                response.bleStatus = (
                        BleServerCall.BleServerStatus.STOPPED
                                .value
                )
                callback.callback(response)
            }
        }
    }

    /**
     * Works only after a successful bind; before that the call is dropped and the callback is
     * never called.
     */
    fun bleWifiScan(setupKey: String?, callback: Callback<Any>?) {
        if (bleServiceBounded) {
            mBluetoothLeService?.startWifiScan(setupKey, callback)
        }
    }

    fun bleConnectWifi(setupKey: String?,
                       ssid: String?, security: Int, key: String?,
                       username: String?, password: String?,
                       callback: Callback<BleWifiConnectCall.BleConnectWifiCallResponse>?) {
        if (bleServiceBounded) {
            mBluetoothLeService?.bleConnectWifi(setupKey, ssid, security, key, username, password, callback)
        }
    }

    fun bleSetLanConfig(setupKey: String?,
                        activeDhcp: Boolean, ipAddress: String?,
                        defaultGateway: String?, dnsServer: String?, subnetMask: String?,
                        callback: Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse>?) {
        if (bleServiceBounded) {
            // The separate LAN fields are packed into one configuration object, which is the form
            // the service method takes.
            val configuration = BleCommand.LanConfiguration(activeDhcp, ipAddress,
                                                            defaultGateway, dnsServer, subnetMask)

            mBluetoothLeService?.bleSetLanConfig(setupKey, configuration, callback)
        }
    }

    // Code to manage Service lifecycle.
    private val mBleServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // Set before the cast, so the manager counts as bound even when the binder has the
            // wrong type and the service reference stays null.
            bleServiceBounded = true
            mBluetoothLeService = (service as? BleServerService.LocalBinder)?.getService()
            // When initialization fails, only a warning is logged and the binding stays in place,
            // so later Wi-Fi and LAN calls still reach the service.
            if (mBluetoothLeService == null || !mBluetoothLeService!!.initialize(activity, bleServerCallback)) {
                Log.w("BleScanService", "Unable to initialize Bluetooth")
            }
        }

        // Android calls this only when the connection is lost unexpectedly, so the state reset
        // here covers that case and not a normal unbind.
        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
            bleServiceBounded = false
        }
    }

    /**
     * Passed to DeviceControlApp.getInstance when the library instance is first built.
     */
    private val deviceConnectionReceiver: DeviceConnectionReceiver = object : DeviceConnectionReceiver {
    }

    companion object {
        val TAG: String = BleManager::class.java.simpleName
    }
}
