/*
 * Runs printer discovery through two channels at once and reports every hit to one
 * NativeDiscoveryCallback as an EpsonDevice. The first channel is the Epson SDK's Discovery. The
 * second, used only when the command's port type is all or Bluetooth, is a low-latency BLE scan
 * filtered to one service UUID. start and stop share one lock, the discoveryStarted flag and the
 * stored ScanCallback. start first stops any running discovery, and stop tears down the SDK
 * discovery and then the BLE scan, clearing the callback so the next start registers a fresh one.
 */
package com.renrivo.android.epsonprinter.nativeSdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.epson.epos2.discovery.Discovery
import com.renrivo.android.epsonprinter.command.StartBluetoothDiscoveryCommand
import com.renrivo.android.epsonprinter.interfaces.NativeDiscoveryCallback
import com.renrivo.android.epsonprinter.models.EpsonDevice
import com.renrivo.android.epsonprinter.util.EpsonLog
import com.renrivo.android.epsonprinter.util.EpsonUtil
import com.renrivo.loggerInterface.LogData

internal class NativeDiscovery(private val context: Context) {
    /**
     * Held by both start and stop, so a restart and a stop never interleave their SDK and BLE
     * calls.
     */
    private val syncDiscovery = Any()
    /**
     * True only once start has finished without throwing; while it is false, stop returns early
     * unless forced.
     */
    private var discoveryStarted = false
    /**
     * Kept so that stop can pass the same instance to stopScan; it is null when no BLE scan was
     * set up.
     */
    private var scanCallback: ScanCallback? = null

    fun start(btCommand: StartBluetoothDiscoveryCommand, listener: NativeDiscoveryCallback) {
        val option = btCommand.parseToNativeFilterOption()
        synchronized(syncDiscovery) {
            // A second start without a stop tears down the running discovery first; a failure
            // there is only logged, so the new discovery still starts.
            if (discoveryStarted)
                try {
                    stop()
                } catch (e: Exception) {
                    EpsonLog.instance?.w("EpsonLog", e, "startDiscovery, stop discovery before failed")
                }

            EpsonLog.instance?.v("EpsonLog", "startDiscovery")

            try {
                // Each device the SDK reports is converted and forwarded; a conversion or listener
                // failure is logged for that device and does not reach the SDK's callback.
                Discovery.start(context, option) { deviceInfo ->
                    try {
                        listener.onDeviceFound(EpsonDevice.createFromDeviceInfo(deviceInfo))
                    } catch (e: Exception) {
                        EpsonLog.instance?.w(
                            "EpsonLog",
                            e,
                            "exception in bluetooth device found by SDK",
                            LogData().add("deviceInfo", deviceInfo)
                        )
                    }
                }


                if (btCommand.portType.isAllOrBluetooth) { // handling new bluetooth ble printers
                    // Runs before the scanner is touched; any exception it raises lands in the
                    // outer catch, which force-stops and rethrows.
                    with(EpsonUtil) { context.checkBluetoothPermissionsForEpsonPrinter() }
                    val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                    // Only advertisers with this service UUID are reported by the scan.
                    val scanFilterEpson = ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("20219604-bcad-4dd6-ab4f-5d127bcf94c6")).build()
                    val scanFilters = arrayListOf(scanFilterEpson)
                    scanCallback = object : ScanCallback() {
                        override fun onScanResult(callbackType: Int, result: ScanResult?) {
                            if (result == null) return
                            try {
                                listener.onDeviceFound(EpsonDevice.createFromScanResult(context, result))
                                // super is reached only after the listener returned without
                                // throwing.
                                super.onScanResult(callbackType, result)
                            } catch (e: Exception) {
                                EpsonLog.instance?.w("EpsonLog", e, "exception in ble device found by bluetoothLeScanner")
                            }
                        }

                        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                            super.onBatchScanResults(results)

                        }

                        override fun onScanFailed(errorCode: Int) {
                            EpsonLog.instance?.w("EpsonLog", "ble scan failed, errorCode: $errorCode")
                        }
                    }
                    // With no adapter or no scanner, no BLE scan starts and no error is raised,
                    // but scanCallback stays set.
                    getBleScanner()?.startScan(scanFilters, scanSettings, scanCallback)
                }

            } catch (e: Exception) {
                // Force is needed because discoveryStarted is still false here; it undoes
                // whichever part already started before the original error propagates.
                stop(true)
                throw e
            }

            discoveryStarted = true
        }
    }

    fun stop(force: Boolean = false) {
        synchronized(syncDiscovery) {
            // Without force, stopping when nothing was started does nothing.
            if (!force && !discoveryStarted) return
            EpsonLog.instance?.v("EpsonLog", "stopDiscovery")

            try {
                // Each teardown step logs its own failure, so the BLE scan is still stopped even
                // when the SDK stop throws.
                Discovery.stop()
            } catch (e: Exception) {
                EpsonLog.instance?.w("EpsonLog", e, "stop SDK discovery failed")
            }

            if (scanCallback != null) {
                try {
                    with(EpsonUtil) { context.checkBluetoothPermissionsForEpsonPrinter() }
                    getBleScanner()?.stopScan(scanCallback)
                } catch (e: Exception) {
                    EpsonLog.instance?.w("EpsonLog", e, "stop BLE-scan failed")
                }
                // Cleared even when stopScan failed, so a later stop does not retry it.
                scanCallback = null
            }

            discoveryStarted = false
        }
    }

    private fun getBleScanner(): BluetoothLeScanner? {
        // Null on a device without Bluetooth; bluetoothLeScanner can also be null, for example
        // while Bluetooth is off.
        val adapter = BluetoothAdapter.getDefaultAdapter()

        return adapter?.bluetoothLeScanner
    }
}
