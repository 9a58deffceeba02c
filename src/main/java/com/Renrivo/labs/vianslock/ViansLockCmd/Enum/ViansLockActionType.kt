package com.renrivo.labs.vianslock.ViansLockCmd.Enum

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType

/**
 * The lock's action types. 300-303 only carry the password and keys the other actions use and
 * send nothing themselves; every other type is one text command to the lock.
 */
class ViansLockActionType(numVal: Int) : DeviceActionType(numVal) {

    companion object {
        const val UNLOCK = 100
        const val GET_CARD_LIST = 200
        const val GET_OPEN_LOG = 201
        const val GET_SAVED_FINGERPRINT_LIST = 202
        const val USE_PASSWORD = 300
        const val USE_KEY = 301
        const val NEW_PASSWORD = 302
        const val NEW_KEY = 303
        const val ASSEMBLE = 304
        const val SET_NEW_PASSWORD = 305
        const val START_CARD_PAIRING = 307
        const val DELETE_ALL_CARDS = 308
        const val UPDATE_CARD = 309
        const val DELETE_CARD = 310
        const val SAVE_FINGERPRINT = 311
        const val DELETE_ALL_FINGERPRINTS = 312
        const val DELETE_FINGERPRINT = 313
        const val UPDATE_FINGERPRINT_NAME = 314

        private val valueTypes = listOf(USE_PASSWORD, USE_KEY, NEW_PASSWORD, NEW_KEY)
        private val commandTypes = listOf(
            UNLOCK, GET_CARD_LIST, GET_OPEN_LOG, GET_SAVED_FINGERPRINT_LIST, ASSEMBLE, SET_NEW_PASSWORD,
            START_CARD_PAIRING, DELETE_ALL_CARDS, UPDATE_CARD, DELETE_CARD, SAVE_FINGERPRINT,
            DELETE_ALL_FINGERPRINTS, DELETE_FINGERPRINT, UPDATE_FINGERPRINT_NAME
        )
    }

    override fun isSupported(): Boolean = super.isSupported() || numVal in valueTypes || numVal in commandTypes

    override fun mustUseStringValue(): Boolean = numVal in valueTypes

    fun isSaveFingerPrintCommand(): Boolean = numVal == SAVE_FINGERPRINT

    /** One BLE command for each command type, none for the value carriers and built-in types. */
    override fun getFittingBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): MutableList<Int> =
        if (numVal in commandTypes) mutableListOf(1) else mutableListOf()

    /** The lock answers every command. */
    override fun responseExpected(deviceAction: DeviceAction?, bleCmdId: Int): Boolean =
        super.responseExpected(deviceAction, bleCmdId) && numVal in commandTypes
}
