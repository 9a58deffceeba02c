package com.renrivo.labs.ibeacon

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil

/**
 * The beacon's two services: the device service (major, minor, proximity UUID, TX power) and the
 * password service (password, serial number). Their UUIDs are not in the sources; these are this
 * build's own (see the README), so real beacons are not recognised. Each command's characteristic
 * is the service UUID with 0x0100 + command id in its first part.
 */
object IBeaconUtil {
    private const val UUID_FORMAT = "9d41%04x-3c7b-4a52-8e1f-5b6a2d0c7e93"

    @JvmField
    val serviceUuidDevice: ParcelUuid = ParcelUuid.fromString(String.format(UUID_FORMAT, 0))

    @JvmField
    val serviceUuidPw: ParcelUuid = ParcelUuid.fromString(String.format(UUID_FORMAT, 1))

    @JvmStatic
    fun getCharacteristicUuid(cmdId: Int): ParcelUuid = ParcelUuid.fromString(String.format(UUID_FORMAT, 0x100 + cmdId))

    /**
     * The beacon advertises only its iBeacon frame, so both services are checked after connecting;
     * the password characteristic notifies whether the password was taken.
     */
    @JvmField
    val bleFilterList: List<BleScanFilter> = listOf(
        BleScanFilter.Builder().setServiceUuid(serviceUuidDevice).build(),
        BleScanFilter.Builder().setServiceUuid(serviceUuidPw).setEnableNotifyCharacteristicUuidList(listOf(getCharacteristicUuid(0))).build()
    )

    @JvmStatic
    fun registerGsonTypeAdapters() {
        BaseUtil.rebuildPrettyGson()
    }
}
