package com.renrivo.labs.ibeacon.IBeaconCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.ibeacon.IBeaconCmd.Enum.IBeaconActionType
import java.nio.ByteBuffer
import java.util.UUID

/**
 * The bytes of a write: major and minor as 2 bytes big endian, the proximity UUID as its 16 bytes,
 * the TX power level as one byte (a read is value -1, so levels are not negative), the password as
 * its text.
 */
class IBeaconBleWriteCommand(characteristicUuid: ParcelUuid, data: ByteArray) : IBeaconBleCommand(characteristicUuid, data) {
    companion object {
        /** Null for an unknown command or an action that writes nothing. */
        @JvmStatic
        fun getWriteCommand(action: DeviceAction, bleCmdId: Int): IBeaconBleWriteCommand? {
            val config = IBeaconCmdConfig.get(bleCmdId) ?: return null
            val data = when (action.type) {
                IBeaconActionType.MAJOR_ID, IBeaconActionType.MINOR_ID -> action.value?.let { byteArrayOf((it shr 8).toByte(), it.toByte()) }
                IBeaconActionType.UUID -> action.stringValue?.let { UUID.fromString(it) }
                    ?.let { ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array() }
                IBeaconActionType.TX_POWER -> action.value?.let { byteArrayOf(it.toByte()) }
                IBeaconActionType.PASSWORD -> action.stringValue?.toByteArray()
                else -> null
            } ?: return null
            return IBeaconBleWriteCommand(config.characteristicUuid, data)
        }
    }
}
