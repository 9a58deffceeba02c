/*
 * Defines the heater's action codes on top of DeviceActionType and answers the library's questions
 * about each code. It says which BLE command ids an action needs, whether a response is awaited
 * and whether the code is supported. It also says whether the action carries a string or a numeric
 * payload. Every action maps to the single BLE command id 1, and isReadAction relies on
 * mustUseStringValue to pick which DeviceAction field marks a read.
 */
package com.renrivo.labs.extremelineheater.ElHeaterCmd.Enum

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType

class ElHeaterActionType(numVal: Int) : DeviceActionType(numVal) {
    companion object {

        /**
         * The codes form three runs of consecutive values, and every when-check below compares
         * getNumVal() against these constants.
         */
        val HEAT_LEVEL = 0x64

        val MAX_HEAT_TIME = 0x65

        val ANTI_FREEZE = 0x66

        val MAX_ROOM_TEMP = 0x67

        val GET_SERIAL_NUMBER = 0xc8

        val GET_FIRMWARE_VERSION = 0xc9

        val GET_TEMP_SENSOR_DATA = 0xca

        val VALIDATE_PASSWORD = 0x12c

        val CHANGE_PASSWORD = 0x12d

        val DEACTIVATE_TEMP_SENSOR = 0x12e

        val TIME_MODE_ACTIVATION = 0x12f
    }

    /**
     * Builds a fresh one-element list, so callers always get [1] whatever the action or device
     * type.
     */
    override fun getFittingBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): List<Int> {
        val res = mutableListOf<Int>()
        res.add(1)
        return res
    }

    /**
     * Necessary ids equal fitting ids, so the same single command is both offered and required.
     */
    override fun getNecessaryBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): List<Int> {
        return getFittingBleCommandIds(deviceAction, deviceType)
    }

    /**
     * The base class can veto first; once it allows a response, every code, listed or not, yields
     * true.
     */
    override fun responseExpected(deviceAction: DeviceAction?, bleCmdId: Int): Boolean {
        if (!super.responseExpected(deviceAction, bleCmdId)) return false
        return when (getNumVal()) {
            HEAT_LEVEL -> true
            MAX_HEAT_TIME -> true
            ANTI_FREEZE -> true
            MAX_ROOM_TEMP -> true
            GET_SERIAL_NUMBER -> true
            GET_FIRMWARE_VERSION -> true
            GET_TEMP_SENSOR_DATA -> true
            VALIDATE_PASSWORD -> true
            CHANGE_PASSWORD -> true
            DEACTIVATE_TEMP_SENSOR -> true
            TIME_MODE_ACTIVATION -> true
            else -> true
        }
    }

    /**
     * Returns true when the base class already supports the code; otherwise only the eleven codes
     * declared here are supported and any other value is reported unsupported.
     */
    override fun isSupported(): Boolean {
        if (super.isSupported()) return true
        return when (getNumVal()) {
            HEAT_LEVEL -> true
            MAX_HEAT_TIME -> true
            GET_SERIAL_NUMBER -> true
            GET_FIRMWARE_VERSION -> true
            ANTI_FREEZE -> true
            MAX_ROOM_TEMP -> true
            GET_TEMP_SENSOR_DATA -> true
            VALIDATE_PASSWORD -> true
            CHANGE_PASSWORD -> true
            DEACTIVATE_TEMP_SENSOR -> true
            TIME_MODE_ACTIVATION -> true
            else -> false
        }
    }

    /**
     * These four actions take their payload from DeviceAction.stringValue, and this choice also
     * decides how isReadAction detects a read.
     */
    override fun mustUseStringValue(): Boolean {
        return when (getNumVal()) {
            VALIDATE_PASSWORD -> true
            CHANGE_PASSWORD -> true
            ANTI_FREEZE -> true
            MAX_ROOM_TEMP -> true
            else -> false
        }
    }

    /**
     * A read is signalled by leaving the payload empty: a null stringValue for string-valued
     * actions, a negative value for the rest. For example, HEAT_LEVEL with value -1 is a read and
     * with value 3 a write, while ANTI_FREEZE with a null stringValue is a read whatever value
     * holds.
     */
    override fun isReadAction(deviceAction: DeviceAction): Boolean {
        if (mustUseStringValue()) {
            return deviceAction.stringValue == null
        } else {
            return deviceAction.value < 0
        }
    }
}
