/*
 * Describes SwitchBot action types by numeric code and answers the device-control library's
 * questions about them: whether a type is supported, whether it carries a string instead of a
 * number, when an action is a read, and which BLE command ids it needs. When the base class does
 * not support a code, support falls back to the seven codes declared in the companion. Every
 * action type maps to the single BLE command id 1.
 */
package com.renrivo.labs.switchbot.switchBotCmd

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType

class SwitchBotActionType(numVal: Int) : DeviceActionType(numVal) {

    companion object {
        /**
         * The getter builds a new two-element array on each access, holding the two action types
         * that are sent as one shared config message.
         */
        val changeConfigCommands: Array<Int>
            get() {
                return arrayOf(
                    SET_DUALSTATE_MODE, SET_INVERSE_DIRECTION
                )
            }

        val GET_SETTINGS: Int = 200
        val USE_PASSWORD: Int = 300
        val MOTOR_ACTION: Int = 301
        val CHANGE_PASSWORD: Int = 302
        val SET_DUALSTATE_MODE: Int = 303
        val SET_INVERSE_DIRECTION: Int = 304
        val SET_HOLD_TIME: Int = 305
    }

    override fun getFittingBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): MutableList<Int> {
        val commandIds: MutableList<Int> = ArrayList()
        // The list is the same for every action and device type, so the two overrides below return
        // equal lists.
        commandIds.add(1)
        return commandIds
    }

    override fun getNecessaryBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): MutableList<Int> {
        return getFittingBleCommandIds(deviceAction, deviceType)
    }

    override fun responseExpected(deviceAction: DeviceAction?, bleCmdId: Int): Boolean {
        if (!super.responseExpected(deviceAction, bleCmdId)) {
            return false
        }

       // This when has only an else branch, so the result is true whenever the base class expects
       // a response.
       return when(numVal){
            else -> true
        }
    }

    override fun isSupported(): Boolean {
        if (super.isSupported()) {
            return true
        }

        return when (numVal) {
            USE_PASSWORD, MOTOR_ACTION, GET_SETTINGS, CHANGE_PASSWORD, SET_DUALSTATE_MODE, SET_INVERSE_DIRECTION, SET_HOLD_TIME -> true
            else -> false
        }
    }

    override fun mustUseStringValue(): Boolean {
        return numVal == CHANGE_PASSWORD || numVal == USE_PASSWORD
    }

    override fun isReadAction(deviceAction: DeviceAction): Boolean {
        when {
            // Password actions treat a missing string as a read request, while the other types use
            // a negative number; for example, USE_PASSWORD with a null stringValue is a read, and
            // MOTOR_ACTION with value -1 is a read.
            mustUseStringValue() -> return deviceAction.stringValue == null
            else -> return deviceAction.value < 0
        }
    }

    /**
     * Returns true only for codes 303 and 304; a linear scan is enough for a two-element array.
     */
    fun isChangeConfigCommand(): Boolean {
        val changeConfigCommands = Companion.changeConfigCommands

        for (changeConfigCommandType in changeConfigCommands) {
            if (changeConfigCommandType == numVal) {
                return true
            }
        }

        return false
    }
}
