package com.renrivo.labs.ibeacon.IBeaconCmd

import android.os.ParcelUuid
import com.renrivo.labs.ibeacon.IBeaconUtil

/**
 * The beacon's commands, each on its own characteristic: 0 password (written; the beacon notifies
 * 1 there when it matches, 0 when not), 1 serial number (text), in the password service; 2 major and
 * 3 minor (2 bytes, big endian), 4 proximity UUID (16 bytes), 5 TX power level (1 byte), in the
 * device service. 2-5 are read back to check a write.
 */
class IBeaconCmdConfig private constructor(val cmdId: Int, val characteristicUuid: ParcelUuid) {

    companion object {
        private val configs = (0..5).map { IBeaconCmdConfig(it, IBeaconUtil.getCharacteristicUuid(it)) }

        @JvmStatic
        fun get(cmdId: Int): IBeaconCmdConfig? = configs.firstOrNull { it.cmdId == cmdId }

        @JvmStatic
        fun getByCharUuid(uuid: ParcelUuid): IBeaconCmdConfig? = configs.firstOrNull { it.characteristicUuid == uuid }
    }
}
