package com.renrivo.labs.omnilibrary.OmniState

import android.bluetooth.le.ScanRecord
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand.BikeLockReadCommand
import com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand.CabinetBleReadCommand
import com.renrivo.labs.omnilibrary.Util.OmniCabinetUtil
import com.renrivo.labs.omnilibrary.Util.OmniUtil

/** A lock's state from its advertisement (its type) and its answers. */
class OmniData : DeviceData() {
    var deviceType: Byte? = null
        private set
    var isAuthOk: Boolean = false
        private set
    var isUnlocked: Boolean? = null
        private set
    var errorCode: Byte? = null
        private set
    var autoUnlockOnLowBattery: Boolean? = null
        private set
    var batVal: Byte? = null
        private set
    var batVoltage: Int? = null
        private set
    var version: String? = null
        private set
    var revision: Byte? = null
        private set
    var unlockModeBleOnly: Boolean? = null
        private set
    var antiTheftModeAuto: Boolean? = null
        private set

    override fun updateByScanRecord(scanRecord: ByteArray?, scanRecordObj: ScanRecord?, mac: String?) {
        OmniUtil.isOmniLock(scanRecord, mac)?.let { deviceType = it }
        super.updateByScanRecord(scanRecord, scanRecordObj, mac)
    }

    /**
     * A cabinet's verify answer is [1 ok, communication key], its open and status answers start
     * with the unlocked flag (status: then battery %, voltage in 2 bytes, version, revision), an
     * error carries its code, the low-battery answer the mode.
     */
    override fun update(readCmd: BleReadCommand): Boolean {
        if (readCmd is CabinetBleReadCommand) {
            val data = readCmd.data
            if (data.isEmpty()) return false
            when {
                readCmd.isVerifingKeyCommand() -> {
                    isAuthOk = data[0].toInt() == 1
                    if (data.size > 1) OmniCabinetUtil.setComKey(data[1])
                }
                readCmd.isErrorCommand() -> errorCode = data[0]
                readCmd.isOpeningInstructionCommand() -> isUnlocked = data[0].toInt() == 1
                readCmd.isGetStatusCommand() -> {
                    isUnlocked = data[0].toInt() == 1
                    if (data.size >= 6) {
                        batVal = data[1]
                        batVoltage = BaseUtil.getUInt(data[2]) * 256 + BaseUtil.getUInt(data[3])
                        version = BaseUtil.getUInt(data[4]).toString()
                        revision = data[5]
                    }
                }
                readCmd.isSetLowBatteryUnlockMode() -> autoUnlockOnLowBattery = data[0].toInt() == 1
                else -> return false
            }
            return true
        }
        if (readCmd is BikeLockReadCommand) {
            val data = readCmd.decryptedData
            isAuthOk = readCmd.isKeyVerifyPassedOk()
            isUnlocked = readCmd.isUnlocked()
            unlockModeBleOnly = readCmd.isUnlockModeBleOnly()
            antiTheftModeAuto = readCmd.isAntiTheftModeAuto()
            if (data.size >= 6) {
                batVal = data[3]
                batVoltage = BaseUtil.getUInt(data[4]) * 256 + BaseUtil.getUInt(data[5])
            }
            return true
        }
        return false
    }
}
