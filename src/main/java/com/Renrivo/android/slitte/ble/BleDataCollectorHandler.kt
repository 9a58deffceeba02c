/*
 * Keeps at most one BleDataCollector per device and characteristic in a private list, guarded by
 * one lock so concurrent adds and removes can't interleave.
 */
package com.Renrivo.android.slitte.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic

internal class BleDataCollectorHandler {
    private val syncDataCollectors = Any()
    private val dataCollectors = ArrayList<BleDataCollector>()

    /**
     * Returns the first collector whose isSameSession matches; otherwise creates, stores and
     * returns a new one, so the result is never null.
     */
    fun addBleDataCollectorIfNotExists(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic): BleDataCollector? {
        synchronized(syncDataCollectors) {
            for (dataCollector in dataCollectors) {
                if (dataCollector.isSameSession(device, characteristic)) {
                    return dataCollector
                }
            }
            val dataCollector = BleDataCollector(device, characteristic)
            dataCollectors.add(dataCollector)
            return dataCollector
        }
    }

    fun removeBleDataCollectors(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {
        synchronized(syncDataCollectors) {
            dataCollectors.removeAll { it.isSameSession(device, characteristic) }
        }
    }
}
