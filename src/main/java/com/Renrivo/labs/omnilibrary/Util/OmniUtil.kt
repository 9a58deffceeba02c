package com.renrivo.labs.omnilibrary.Util

import android.bluetooth.BluetoothGattCharacteristic
import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil

/**
 * Which Omni lock a device or characteristic is. Only the cabinet's service is known
 * (OmniCabinetUtil, whose UUIDs are not in the sources); its filter is read when a scan starts.
 */
object OmniUtil {
    const val LOCK_TYPE_CABINET: Byte = 0
    const val LOCK_TYPE_BIKE_LOCK: Byte = 1

    @JvmField
    val bleFilterList: List<BleScanFilter> = object : AbstractList<BleScanFilter>() {
        override val size: Int get() = 1
        override fun get(index: Int): BleScanFilter = OmniCabinetUtil.cabinetLockFilter
    }

    @JvmStatic
    fun registerGsonTypeAdapters() {
        BaseUtil.rebuildPrettyGson()
    }

    /** 0 for the cabinet's notify characteristic, 1 (bike lock) for any other. */
    @JvmStatic
    fun getLockType(characteristic: BluetoothGattCharacteristic): Byte =
        if (ParcelUuid(characteristic.uuid) == OmniCabinetUtil.notifyCharacteristicDevice) LOCK_TYPE_CABINET else LOCK_TYPE_BIKE_LOCK

    /** The lock type of an advertisement that offers the cabinet's service, else null. */
    @JvmStatic
    fun isOmniLock(scanRecord: ByteArray?, address: String?): Byte? {
        if (scanRecord == null) return null
        val segments = BaseUtil.extractScanRecordSegments(scanRecord)
        val uuid = OmniCabinetUtil.serviceUuidDevice.uuid
        val bytes = ByteArray(16)
        for (i in 0..7) {
            bytes[i] = (uuid.leastSignificantBits shr (8 * i)).toByte()
            bytes[8 + i] = (uuid.mostSignificantBits shr (8 * i)).toByte()
        }
        return if (segments.any { (it.type.toInt() == 0x06 || it.type.toInt() == 0x07) && it.value.contentEquals(bytes) }) LOCK_TYPE_CABINET else null
    }
}
