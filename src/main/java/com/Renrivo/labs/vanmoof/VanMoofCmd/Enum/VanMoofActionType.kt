/*
 * Maps the bike's numeric action codes to BLE behaviour on top of the generic DeviceActionType.
 * Codes 100–108 are settings that can be read or written, 200–207 are values that are only read,
 * and 300 is authorization. The methods decide which codes are supported, whether an action is a
 * read, whether a write waits for a reply, and whether the bike must be woken first. Read
 * detection depends on mustUseStringValue, so the two string-valued codes are judged by their
 * string rather than their number.
 */
package com.renrivo.labs.vanmoof.VanMoofCmd.Enum

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType

class VanMoofActionType(numVal: Int) : DeviceActionType(numVal) {

    companion object {
        const val LOCK = 100
        const val LIGHT_MODE = 101
        const val POWER_LEVEL = 102
        const val ALARM_STATE = 103
        const val ALARM_MODE = 104
        const val MODULE_STATE = 105
        const val REGION_TYPE = 106
        const val SHIFTING_POINTS = 107
        const val SHIFTING_MODE = 108

        const val MOTOR_BATTERY_VALUE = 200
        const val MODULE_BATTERY_VALUE = 201
        const val DISTANCE = 202
        const val BIKE_FIRMWARE_VERSION = 203
        const val MOTOR_BATTERY_STATE = 204
        const val MODULE_BATTERY_STATE = 205
        const val MODULE_MODE = 206
        const val BELL_BUTTON_STATE = 207

        const val BLE_AUTHORIZE = 300
    }


    /**
     * Ignores both arguments and returns a new list holding only command id 1, so every action
     * type uses the same BLE command id.
     */
    override fun getFittingBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): MutableList<Int> {
        val commandIds = ArrayList<Int>()
        commandIds.add(1)
        return commandIds
    }

    override fun getNecessaryBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): MutableList<Int> {
        //use same as "getFittingBleCommandIds"
        return getFittingBleCommandIds(deviceAction, deviceType)
    }

    /**
     * Only applies once the base class expects a response. A null action or a read returns true. A
     * write returns true only for codes 100–108, so a write of BLE_AUTHORIZE (300) returns false.
     */
    override fun responseExpected(deviceAction: DeviceAction?, bleCmdId: Int): Boolean {
        if (super.responseExpected(deviceAction, bleCmdId)) {
            if (deviceAction != null) {
                if (!isReadAction(deviceAction)) {
                    when (numVal) {
                        LOCK, LIGHT_MODE, POWER_LEVEL, ALARM_STATE, ALARM_MODE, MODULE_STATE,
                        REGION_TYPE, SHIFTING_POINTS, SHIFTING_MODE -> {
                            //wait for response
                        }
                        else -> return false
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * Acts as a fallback: anything the base class already supports stays supported, and otherwise
     * only the listed codes are accepted.
     */
    override fun isSupported(): Boolean {
        if (super.isSupported()) {
            return true
        } else {
            when (numVal) {
                LOCK, LIGHT_MODE, POWER_LEVEL, ALARM_STATE, ALARM_MODE, MODULE_STATE,
                REGION_TYPE, SHIFTING_POINTS, SHIFTING_MODE,
                MOTOR_BATTERY_VALUE, MODULE_BATTERY_VALUE, DISTANCE, BIKE_FIRMWARE_VERSION,
                MOTOR_BATTERY_STATE, MODULE_BATTERY_STATE, MODULE_MODE, BELL_BUTTON_STATE,
                BLE_AUTHORIZE -> return true
                else -> return false
            }
        }
    }

    /**
     * These two codes carry their payload in the action's string value instead of its integer
     * value.
     */
    override fun mustUseStringValue(): Boolean {
        return numVal == SHIFTING_POINTS || numVal == BLE_AUTHORIZE
    }

    override fun isReadAction(deviceAction: DeviceAction?): Boolean {
        if (mustUseStringValue()) {
            if (deviceAction?.getStringValue() == null) {
                return true
            }
        } else {
            // Elvis binds tighter than the comparison, so this reads as (value ?: 0) < 0. A value
            // of -1 makes the action a read, while 0 or a null action or value makes it a write.
            if (deviceAction?.getValue() ?: 0 < 0) {
                return true
            }
        }
        return false
    }

    /**
     * Reads never need a wake-up. Writes need one for every settable code except LOCK and
     * MODULE_STATE.
     */
    fun isWakeUpRequired(deviceAction: DeviceAction): Boolean {
        if (isReadAction(deviceAction)) {
            return false
        }

        when (numVal) {
            LIGHT_MODE, POWER_LEVEL, ALARM_STATE, ALARM_MODE, REGION_TYPE, SHIFTING_POINTS, SHIFTING_MODE -> return true
            else -> return false
        }
    }
}
