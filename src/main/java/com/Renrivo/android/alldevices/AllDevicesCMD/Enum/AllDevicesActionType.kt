/*
 * Describes action types for the all-devices command set. Every type uses numeric values, treats a
 * negative value as a read, and maps to the single BLE command id 1.
 */
package com.renrivo.android.alldevices.AllDevicesCMD.Enum

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType

class AllDevicesActionType(numVal: Int): DeviceActionType(numVal) {
    override fun isReadAction(deviceAction: DeviceAction?): Boolean {
        // Here mustUseStringValue is false for every type, so only the numeric branch runs. A
        // value of -1 is a read, while 0, a null action or a null value (all taken as 0) are not.
        return if (mustUseStringValue()) {
            deviceAction?.stringValue == null
        } else {
            val value = deviceAction?.value ?: 0
            value < 0
        }
    }

    override fun mustUseStringValue(): Boolean {
        return when(this) {
           else -> {
               return false
            }
        }
    }

    override fun getNecessaryBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): MutableList<Int> {
        return this.getFittingBleCommandIds(deviceAction, deviceType)
    }

    /**
     * Returns a new list holding only id 1, whatever the action or device type.
     */
    override fun getFittingBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): MutableList<Int> {
        val fittingBleCommandIds = mutableListOf<Int>()
        when(this) {
            else -> fittingBleCommandIds.add(1)
        }
        return fittingBleCommandIds
    }

    companion object
}
