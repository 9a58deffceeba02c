/*
 * Keeps the manufacturer-specific data and transmit power found in a BLE advertisement.
 * updateByScanRecord splits the raw scan record into segments and stores values from matching
 * segments, overwriting earlier ones. It then always passes the same arguments on to the base
 * class, even when the record is null. Read-command updates change nothing and report true.
 */
package com.renrivo.android.alldevices.AllDevicesCMD.AllDevicesState

import android.bluetooth.le.ScanRecord
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.utilities.helper.extensions.toHexString

class AllDevicesData : DeviceData() {
    var manufacturer: String? = null
        private set
    var txPower: Int? = null
        private set

    override fun update(cmdRead: BleReadCommand): Boolean {
        return true
    }

    override fun updateByScanRecord(scanRecord: ByteArray?, scanRecordObj: ScanRecord?, mac: String?) {
        if (scanRecord != null) {
            val scanRecordSegments = BaseUtil.extractScanRecordSegments(scanRecord)
            for (segment in scanRecordSegments) {
                when (segment.type.toByte()) {
                    // manufacturer specific data
                    0xFF.toByte() -> this.manufacturer = segment.value?.toHexString()
                    // The first byte is signed, so a raw 0xF4 becomes -12 rather than 244. An
                    // empty value leaves the previous txPower in place.
                    BLE_SCAN_RECORD_TYPE__TX_POWER -> if (segment.value.isNotEmpty()) txPower = segment.value[0].toInt()
                }
            }
        }

        super.updateByScanRecord(scanRecord, scanRecordObj, mac)
    }
    companion object {
        /**
         * Advertising data type for the TX power level.
         */
        const val BLE_SCAN_RECORD_TYPE__TX_POWER: Byte = 0x0A
    }

}
