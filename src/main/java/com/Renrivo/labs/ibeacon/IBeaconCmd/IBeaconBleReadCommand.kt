package com.renrivo.labs.ibeacon.IBeaconCmd

import android.os.ParcelUuid

class IBeaconBleReadCommand(characteristicUuid: ParcelUuid, data: ByteArray?) : IBeaconBleCommand(characteristicUuid, data) {
    companion object {
        /** The read of command bleCommandId's characteristic; null for an unknown id. */
        @JvmStatic
        fun getReadCommand(bleCommandId: Int): IBeaconBleReadCommand? =
            IBeaconCmdConfig.get(bleCommandId)?.let { IBeaconBleReadCommand(it.characteristicUuid, ByteArray(0)) }
    }
}
