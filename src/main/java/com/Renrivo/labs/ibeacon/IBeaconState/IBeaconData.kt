package com.renrivo.labs.ibeacon.IBeaconState

import android.bluetooth.le.ScanRecord
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconBleReadCommand
import com.renrivo.labs.ibeacon.IBeaconCmd.IBeaconCmdConfig
import java.nio.ByteBuffer
import java.util.UUID

/**
 * What the beacon advertises in its iBeacon frame (proximity UUID, major, minor) and what was read
 * from it, next to the values last written, which a read back checks.
 */
class IBeaconData : DeviceData() {
    var isBleAuthOk = false
        private set
    var uuid: String? = null
        private set
    var majorId: Int? = null
        private set
    var minorId: Int? = null
        private set
    var txPower: Int? = null
        private set
    var serialNumber: String? = null
        private set

    var writtenUuid: String? = null
    var writtenMajorId: Int? = null
    var writtenMinorId: Int? = null
    var writtenTxPower: Int? = null

    override fun update(readCmd: BleReadCommand): Boolean {
        val command = readCmd as IBeaconBleReadCommand
        val data = command.data ?: return false
        if (data.isEmpty()) return false
        val old = listOf(isBleAuthOk, uuid, majorId, minorId, txPower, serialNumber)
        when (IBeaconCmdConfig.getByCharUuid(command.characteristicUuid)?.cmdId) {
            0 -> isBleAuthOk = data[0].toInt() == 1
            1 -> serialNumber = String(data)
            2 -> majorId = uint16(data)
            3 -> minorId = uint16(data)
            4 -> if (data.size >= 16) uuid = ByteBuffer.wrap(data).let { UUID(it.long, it.long).toString() }
            5 -> txPower = data[0].toInt() and 0xff
            else -> return false
        }
        return old != listOf(isBleAuthOk, uuid, majorId, minorId, txPower, serialNumber)
    }

    /** The iBeacon frame: Apple's manufacturer data 0x02 0x15, the UUID, major, minor and the measured power. */
    override fun updateByScanRecord(scanRecord: ByteArray?, scanRecordObj: ScanRecord?, mac: String?) {
        val frame = scanRecordObj?.getManufacturerSpecificData(0x004C)
        if (frame != null && frame.size >= 22 && frame[0].toInt() == 0x02 && frame[1].toInt() == 0x15) {
            uuid = ByteBuffer.wrap(frame, 2, 16).let { UUID(it.long, it.long).toString() }
            majorId = uint16(frame.copyOfRange(18, 20))
            minorId = uint16(frame.copyOfRange(20, 22))
        }
        super.updateByScanRecord(scanRecord, scanRecordObj, mac)
    }

    private fun uint16(data: ByteArray): Int? =
        if (data.size < 2) null else ((data[0].toInt() and 0xff) shl 8) or (data[1].toInt() and 0xff)

    fun checkMajorIdWasWrittenSuccessfully(): Boolean = writtenMajorId != null && writtenMajorId == majorId

    fun checkMinorIdWasWrittenSuccessfully(): Boolean = writtenMinorId != null && writtenMinorId == minorId

    fun checkUuidWasWrittenSuccessfully(): Boolean = writtenUuid != null && writtenUuid.equals(uuid, ignoreCase = true)

    fun checkTxPowerWasWrittenSuccessfully(): Boolean = writtenTxPower != null && writtenTxPower == txPower
}
