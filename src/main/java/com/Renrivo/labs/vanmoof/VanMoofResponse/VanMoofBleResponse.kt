/*
 * Wraps one BLE read result, made of the characteristic UUID and its payload, and decrypts the
 * payload while it is being built when asked to and when VanMoofUtil reports it possible. The auth
 * key for decryption comes from the DeviceCommand, and construction throws if that key is missing.
 * Callers then use isSameCharacteristic to match the response to a bike characteristic string, and
 * isFinishingAction to test whether already parsed VanMoofData shows the value a DeviceAction
 * asked for.
 */
package com.renrivo.labs.vanmoof.VanMoofResponse

import android.os.ParcelUuid

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.vanmoof.VanMoofUtil
import com.renrivo.loggerInterface.LogData

/**
 * Can throw DeviceException with DECRYPT_ERROR from init when decryption is requested and possible
 * but no auth key is found.
 */
class VanMoofBleResponse @Throws(DeviceException::class) constructor(
        private val characteristic: ParcelUuid?,
        encryptedData: ByteArray?, deviceCommand: DeviceCommand, decrypt: Boolean) : BleReadCommand() {
    /**
     * Assigned once in init: the decrypted bytes, or the input bytes unchanged (possibly null or
     * empty) when decryption is skipped.
     */
    private val decryptedData: ByteArray?
    private val TAG = BaseUtil.createTag(VanMoofBleResponse::class.java)

    fun getCharacteristic(): ParcelUuid? {
        return characteristic
    }

    fun getDecryptedData(): ByteArray? {
        return decryptedData
    }

    /**
     * Compares the string forms of both UUIDs ignoring case, so an upper-case characteristic
     * string still matches. The result is false when this response has no characteristic.
     */
    fun isSameCharacteristic(bikeCharacteristic: String): Boolean {
        val parcelUuid = ParcelUuid.fromString(bikeCharacteristic)
        return if (parcelUuid != null && characteristic != null) {
            BaseUtil.equalsIgnoreCase(characteristic.toString(), parcelUuid.uuid.toString())
        } else false
    }

    // Checks whether the bike data already reflects the value requested by the action
    @Throws(DeviceException::class)
    fun isFinishingAction(action: DeviceAction?, data: VanMoofData): Boolean {
        // A null action can never be finished, so the answer is false.
        if (action == null) {
            return false
        } else {
            // Each type code is checked against one field of data. A branch returns true only when
            // that field and the action value are both non-null and equal. A mismatch, a null on
            // either side, or a type not listed here falls through to the final false.
            when (action.type) {
                101 -> {
                    if (data.lightMode != null && action.value != null) {
                        // The field is converted with toInt before being compared with the action
                        // value, e.g. lightMode 2 against value 2 gives true, while lightMode 1 is
                        // only logged.
                        if (action.value == data.lightMode!!.toInt()) {
                            LogUtil.v(TAG, "lightMode " + action.value + " set successfully")
                            return true
                        } else {
                            LogUtil.v(TAG, "lightMode " + action.value + " was not set, current lightMode: " + data.lightMode)
                        }
                    }
                }
                102 -> {
                    if (data.powerLevel != null && action.value != null) {
                        if (action.value == data.powerLevel!!.toInt()) {
                            LogUtil.v(TAG, "powerLevel " + action.value + " set successfully")
                            return true
                        } else {
                            LogUtil.v(TAG, "powerLevel " + action.value + " was not set, current powerLevel: " + data.powerLevel)
                        }
                    }
                }
                103 -> {
                    if (data.alarmState != null && action.value != null) {
                        if (action.value == data.alarmState!!.toInt()) {
                            LogUtil.v(TAG, "alarmState " + action.value + " set successfully")
                            return true
                        } else {
                            LogUtil.v(TAG, "alarmState " + action.value + " was not set, current alarmState: " + data.alarmState)
                        }
                    }
                }
                104 -> {
                    if (data.alarmMode != null && action.value != null) {
                        if (action.value == data.alarmMode!!.toInt()) {
                            LogUtil.v(TAG, "alarmMode " + action.value + " set successfully")
                            return true
                        } else {
                            LogUtil.v(TAG, "alarmMode " + action.value + " was not set, current alarmMode: " + data.alarmMode)
                        }
                    }
                }
                105 -> {
                    if (data.moduleState != null && action.value != null) {
                        // moduleState is compared directly, without a toInt conversion.
                        if (action.value == data.moduleState) {
                            LogUtil.v(TAG, "moduleState " + action.value + " set successfully")
                            return true
                        } else {
                            LogUtil.v(TAG, "moduleState " + action.value + " was not set, current moduleState: " + data.moduleState)
                        }
                    }
                }
                100 -> {
                    if (data.unlocked != null && action.value != null) {
                        // Value 0 expects unlocked == true and value 1 expects unlocked == false.
                        // Any other value skips both branches and ends in false.
                        if (action.value == 0) {
                            LogUtil.v(TAG, "unlocked successfully, state is UNLOCKED")
                            return (data.unlocked == true)
                        } else if (action.value == 1) {
                            LogUtil.v(TAG, "locked successfully, state is LOCKED")
                            return data.unlocked == false
                        }
                    }
                }
                108 -> {
                    if (data.shiftingMode != null && action.value != null) {
                        if (action.value == data.shiftingMode!!.toInt()) {
                            LogUtil.v(TAG, "shiftingMode " + action.value + " set successfully")
                            return true
                        } else {
                            LogUtil.v(TAG, "shiftingMode " + action.value + " was not set, current shiftingMode: " + data.shiftingMode)
                        }
                    }
                }
                106 -> {
                    if (data.regionType != null && action.value != null) {
                        if (action.value == data.regionType!!.toInt()) {
                            LogUtil.v(TAG, "regionType " + action.value + " set successfully")
                            return true
                        } else {
                            LogUtil.v(TAG, "regionType " + action.value + " was not set, current regionType: " + data.regionType)
                        }
                    }
                }
                107 -> {
                    // Shifting points are requested through stringValue rather than value.
                    // VanMoofUtil turns the action into the expected points, and if it returns
                    // null the check ends in false.
                    if (data.shiftingPoints != null && !action.stringValue.isNullOrEmpty()) {
                        val expectedShiftingPoints = VanMoofUtil.getExpectedShiftingPoints(action)
                        if (expectedShiftingPoints != null) {
                            // isSame needs all six points to match, so a single differing byte
                            // counts as not finished.
                            if (data.shiftingPoints!!.isSame(expectedShiftingPoints)) {
                                LogUtil.v(TAG, "currentShiftingPoints set successfully, current: ${BaseUtil.gson.toJson(data.shiftingPoints)}, expected: ${BaseUtil.gson.toJson(expectedShiftingPoints)}")
                                return true
                            } else {
                                // On a mismatch, both point sets are attached to a warning log,
                                // and the method still returns false.
                                val logData = LogData()
                                logData.add("currentShiftingPoints", data.shiftingPoints)
                                logData.add("expectedShiftingPoints", expectedShiftingPoints)
                                LogUtil.w(TAG, "set currentShiftingPoints failed, values not matching", logData)
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    init {
        // Decryption needs both the decrypt flag and VanMoofUtil.isDecryptionPossible. Otherwise
        // the bytes pass through as they are.
        if (decrypt && VanMoofUtil.isDecryptionPossible(encryptedData)) {
            // The key is looked up before the payload is checked for emptiness, so a missing key
            // throws even for an empty payload.
            val authKey = VanMoofUtil.getAuthKey(deviceCommand)
                    ?: throw DeviceException(ProgressErrorType.DECRYPT_ERROR, "decrypt data error, no authKey")
            // Null or empty input that still reached this point is kept as it is instead of being
            // passed to decrypt.
            if (encryptedData != null && encryptedData.size > 0) {
                decryptedData = VanMoofUtil.decrypt(authKey, encryptedData)
                LogUtil.v(TAG, "data decrypted!:")
                LogUtil.v(TAG, "encrypted: " + BaseUtil.byteArrayToHex(encryptedData))
                LogUtil.v(TAG, "decrypted: " + BaseUtil.byteArrayToHex(decryptedData))
            } else {
                decryptedData = encryptedData
            }
        } else {
            decryptedData = encryptedData
        }
    }
}
