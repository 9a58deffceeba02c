package com.renrivo.labs.vanmoof.VanMoofResponse

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData

/**
 * The bike's state as far as it was read or notified. The bike profile fills it
 * (VanMoofBikeProfile.updateBikeData); null means not received yet.
 */
class VanMoofData : DeviceData() {
    /** Last challenge read from the bike; its first two bytes prefix every encrypted write. */
    var challengeCode: ByteArray? = null
    /** Set once unlocked, lightMode and powerLevel arrived after the auth write. */
    var bleAuthOk: Boolean = false
    var unlocked: Boolean? = null
    var lightMode: Byte? = null
    var powerLevel: Byte? = null
    var regionType: Int? = null
    var alarmState: Byte? = null
    var alarmMode: Byte? = null
    var moduleState: Int? = null
    var moduleMode: Byte? = null
    var shiftingPoints: ShiftingPoints? = null
    var shiftingMode: Byte? = null
    var motorBatVal: Byte? = null
    var moduleBatVal: Byte? = null
    var motorBatState: Byte? = null
    var moduleBatState: Byte? = null
    var distance: Int? = null
    var bikeFirmwareVersion: String? = null
    var bellButtonPressed: Boolean? = null

    /**
     * Bike data is only changed through the profile, which knows the characteristics.
     */
    override fun update(readCmd: BleReadCommand): Boolean = false
}
