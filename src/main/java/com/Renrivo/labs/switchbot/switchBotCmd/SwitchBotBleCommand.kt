/*
 * Base for SwitchBot BLE commands that pairs a mutable characteristic UUID with a mutable raw
 * payload; the companion holds the service UUID of the device.
 */
package com.renrivo.labs.switchbot.switchBotCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil

abstract class SwitchBotBleCommand(var characteristicUuid: ParcelUuid, var data: ByteArray) : BleReadCommand() {
    companion object {
        private val TAG = BaseUtil.createTag(SwitchBotBleCommand::class.java)
        val serviceUuidDevice: ParcelUuid = ParcelUuid.fromString("cba20d00-224d-11e6-9fb8-0002a5d5c51b")
    }
}
