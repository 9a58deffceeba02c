/*
 * Holds one discovered device's identifiers, copied from the SDK's DeviceInfo by
 * createFromDeviceInfo, and compares two records with isSame. Only deviceType can change after
 * construction. isSame requires exact matches on type, target and name, but compares the three
 * address strings ignoring case.
 */
package com.renrivo.android.epsonprinter.models

import com.epson.epos2.discovery.DeviceInfo

class RawDeviceInfo(private var deviceType: Int?,
                    private val target: String?,
                    private val deviceName: String?,
                    private val ipAddress: String?,
                    private val macAddress: String?,
                    private val bdAddress: String?) {


    fun getDeviceType(): Int?
    {
        return deviceType
    }


    /**
     * As the only mutator, this can change the outcome of a later isSame call on the same object.
     */
    fun setDeviceType(deviceType: Int?) {
        this.deviceType = deviceType
    }


    fun getTarget(): String?
    {
        return target
    }


    fun getDeviceName(): String?
    {
        return deviceName
    }


    fun getIpAddress(): String?
    {
        return ipAddress
    }


    fun getMacAddress(): String?
    {
        return macAddress
    }


    fun getBdAddress(): String?
    {
        return bdAddress
    }


    fun isSame(other: RawDeviceInfo): Boolean {
        if (this.deviceType != other.deviceType) { return false }
        if (this.target != other.target) { return false }
        if (this.deviceName != other.deviceName) { return false }
        // Kotlin's String?.equals with ignoreCase treats two nulls as equal and null against text
        // as unequal, so "AA:BB" matches "aa:bb".
        if (!this.ipAddress.equals(other.ipAddress, true)) { return false }
        if (!this.macAddress.equals(other.macAddress, true)) { return false }
        if (!this.bdAddress.equals(other.bdAddress, true)) { return false }

        return true
    }

    companion object {
        /**
         * The four String parameters follow one another, so swapping two arguments here would
         * still compile; keep them in constructor order.
         */
        fun createFromDeviceInfo(deviceInfo: DeviceInfo): RawDeviceInfo {
            return RawDeviceInfo(
                    deviceInfo.deviceType,
                    deviceInfo.target,
                    deviceInfo.deviceName,
                    deviceInfo.ipAddress,
                    deviceInfo.macAddress,
                    deviceInfo.bdAddress
            )
        }
    }

}
