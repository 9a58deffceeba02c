/*
 * Reassembles a message written to one BLE characteristic in several packets. Byte 1 of each
 * packet carries a packet id in bits 0 to 6, with bit 7 marking the last packet, and payload
 * starts at byte 2. addData appends payload in id order, and getTotalData releases the result once
 * the last packet has arrived.
 */
package com.Renrivo.android.slitte.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic

import com.renrivo.javaLogger.Log

class BleDataCollector(
    val bleDevice: BluetoothDevice,
    val characteristic: BluetoothGattCharacteristic
) {
    private val totalData = ArrayList<Byte>()
    private var currentPackageId = 0
    private var finished = false
    private val headerSize = 2
    private val packageIdFinished = (-1).toByte()

    fun addData(receivedData: ByteArray): ByteArray {
        var idx = 0
        receivedData.forEach {
            if (idx == 1) {
                val actualPacketId = it.toInt().and(0xFF).and(0x7F)
                Log.v(BleServerService.TAG,"packageId received: $actualPacketId, currentPackageId: $currentPackageId")
                // The expected id is current + 1, so 1 comes first. A repeat of the current id is
                // ignored, id 1 restarts the buffer and any other id clears it. Because forEach is
                // inline, this return leaves addData itself.
                if (actualPacketId != currentPackageId + 1) {
                    if (actualPacketId == 1 || actualPacketId != currentPackageId) {
                        Log.v(BleServerService.TAG, "clear total data, package index is smaller than last package or is new package is first data part ($actualPacketId != ${currentPackageId + 1})")
                        totalData.clear()
                    }
                    else {
                        // TODO: why are the package ids sent double?
                        Log.v(BleServerService.TAG, "same package received, don't clear data")
                    }
                    if(actualPacketId != 1) return totalData.toByteArray()
                }

                if(it.toInt().and(0xFF).and(0x80) > 0) {
                    finished = true
                }
                currentPackageId = actualPacketId
            }

            // When the buffer is empty, byte 1 is kept too; e.g. [x, 0x81, a, b] into an empty
            // buffer stores [0x81, a, b].
            if ((totalData.isEmpty() && idx >= 1) || idx >= headerSize) {
                totalData.add(it)
            }
            idx++
        }

        Log.v(
            BleServerService.TAG,
            "addData: ${BleServerService.byteArrayToHex(receivedData)}\n" +
                    ", totalData: ${BleServerService.byteArrayToHex(totalData.toByteArray())}\n" +
                    ", finished: $finished"
        )

        return totalData.toByteArray()
    }

    /**
     * Null until a packet with bit 7 set has been accepted.
     */
    fun getTotalData(): ByteArray? {
        return if(finished) {
            totalData.toByteArray().copyOf(totalData.toByteArray().size)
        } else null
    }

    fun isSameSession(newBleDevice: BluetoothDevice, newCharacteristic:BluetoothGattCharacteristic): Boolean {
        // Address and UUID are compared as strings, ignoring case.
        return newBleDevice.address.equals(bleDevice.address, true) && newCharacteristic.uuid.toString().equals(characteristic.uuid.toString(), true)
    }
}
