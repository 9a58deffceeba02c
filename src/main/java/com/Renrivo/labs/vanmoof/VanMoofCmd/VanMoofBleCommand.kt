package com.renrivo.labs.vanmoof.VanMoofCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil

abstract class VanMoofBleCommand(
    val bleActionType: Int,
    val serviceUuid: ParcelUuid?,
    val characteristicUuid: ParcelUuid?,
    var data: ByteArray?,
    val useEncryption: Boolean
) : BleReadCommand() {

    var encryptedData: ByteArray? = null

    /**
     * Compare received characteristic with character from command.
     * @param receivedCharacteristic The UUID of the characteristic received after Write|Read|... BLE command
     * @return true if characteristic received equals the characteristic of this command.
     */
    fun isSameCharacteristic(receivedCharacteristic: ParcelUuid?): Boolean {
        return receivedCharacteristic?.let { received -> characteristicUuid?.let { BaseUtil.equalsIgnoreCase(it.toString(), received.uuid.toString()) } } ?: false
    }
}
