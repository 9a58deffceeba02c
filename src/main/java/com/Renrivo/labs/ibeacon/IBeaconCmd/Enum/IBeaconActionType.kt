package com.renrivo.labs.ibeacon.IBeaconCmd.Enum

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.ibeacon.IBeaconState.IBeaconData

/**
 * The beacon's action types, each one command (IBeaconCmdConfig). 1xx are written (a value, or the
 * UUID's text) or read (value -1, no text); 2xx are only read; 300 writes the password (text).
 */
class IBeaconActionType(numVal: Int) : DeviceActionType(numVal) {

    companion object {
        const val MAJOR_ID = 100
        const val MINOR_ID = 101
        const val UUID = 102
        const val TX_POWER = 105
        const val SERIAL_NUMBER = 201
        const val PASSWORD = 300

        private val commands = mapOf(PASSWORD to 0, SERIAL_NUMBER to 1, MAJOR_ID to 2, MINOR_ID to 3, UUID to 4, TX_POWER to 5)
    }

    override fun isSupported(): Boolean = super.isSupported() || numVal in commands

    override fun mustUseStringValue(): Boolean = numVal == UUID || numVal == PASSWORD

    override fun isReadAction(deviceAction: DeviceAction?): Boolean = when {
        numVal in 200..299 -> true
        numVal == PASSWORD -> false
        else -> super.isReadAction(deviceAction)
    }

    override fun getFittingBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): MutableList<Int> =
        commands[numVal]?.let { mutableListOf(it) } ?: mutableListOf()

    /** Reads wait for the value read, the password for the beacon's notification; other writes are checked by reading back. */
    override fun responseExpected(deviceAction: DeviceAction?, bleCmdId: Int): Boolean =
        super.responseExpected(deviceAction, bleCmdId) && (isReadAction(deviceAction) || numVal == PASSWORD)

    fun notifiedDataFitsToOriginalCmd(deviceAction: DeviceAction?, cmdId: Int): Boolean = commands[numVal] == cmdId

    /** The password is answered when the beacon took it. */
    fun isExpectedResponseReceived(command: DeviceCommand?, deviceAction: DeviceAction?, data: IBeaconData): Boolean =
        numVal != PASSWORD || data.isBleAuthOk
}
