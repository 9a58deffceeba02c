/*
 * Interprets a response payload from the receive characteristic, whose first byte is a status
 * code. Status 1 or 5 counts as success, and any other status counts as an error. isSuccess and
 * getErrorCode both read that byte through the private helpers, and each returns false or null for
 * an empty payload. throwExceptionIfErrorReceived turns an error status into a DeviceException
 * whose error type is chosen from CmdResponseStatus. It returns without throwing on success or on
 * an empty payload.
 */
package com.renrivo.labs.switchbot.switchBotCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil

class SwitchBotBleReadCommand(characteristicUuid: ParcelUuid, rawData: ByteArray) : SwitchBotBleCommand(characteristicUuid, rawData) {

    companion object {
        private val TAG = BaseUtil.createTag(SwitchBotBleReadCommand::class.java)
        val receiveCharacteristicDevice: ParcelUuid = ParcelUuid.fromString("cba20003-224d-11e6-9fb8-0002a5d5c51b")

        /**
         * One-element list that exposes the receive characteristic as the only characteristic to
         * observe for notifications.
         */
        val notifyCharacteristics = arrayListOf(receiveCharacteristicDevice)
    }

    fun isSuccess(actionType: Int): Boolean {
        if(data.isEmpty()){
            return false
        }

        // The comparison is written as != true because the helper returns null for empty data, and
        // null must also count as failure here.
        if (isSuccessResponseCode() != true) {
            return false
        }

        // A motor action reply must be exactly three bytes long; a two-byte reply fails even when
        // its status is 1.
        if (actionType == SwitchBotActionType.MOTOR_ACTION && data.size != 3){
            return false
        }
        return true
    }

    fun getErrorCode(): Int? {
        if (isErrorResponseCode() != true) {
            return null
        }
        if(data.isEmpty()){
            return null
        }
        // status byte is unsigned (0..255)
        val errorCode = data[0].toInt() and 0xFF
        return errorCode
    }

    fun throwExceptionIfErrorReceived() {
        val errorCode: Int = getErrorCode() ?: return

        if (errorCode == CmdResponseStatus.DeviceBusy.numVal) {
            throw DeviceException(ProgressErrorType.DEVICE_BUSY,"failed to execute switchBot action, device is busy (errorCode $errorCode)")
        } else if (errorCode == CmdResponseStatus.DeviceEncrypted.numVal) {
            throw DeviceException(ProgressErrorType.DEVICE_IS_ENCRYPTED_ERROR, "failed to execute switchBot action, device is encrypted (errorCode $errorCode)")
        } else if (errorCode == CmdResponseStatus.DeviceUnencrypted.numVal) {
            throw DeviceException(ProgressErrorType.DEVICE_IS_UNENCRYPTED_ERROR, "failed to execute switchBot action, device is unencrypted (errorCode $errorCode)")
        } else if (errorCode == CmdResponseStatus.WrongPassword.numVal) {
            throw DeviceException(ProgressErrorType.INVALID_PASSWORD, "failed to execute switchBot action, invalid password (errorCode $errorCode)")
        } else if (errorCode == CmdResponseStatus.DeviceUnreachable.numVal) {
            throw DeviceException(ProgressErrorType.DEVICE_UNREACHABLE, "failed to execute switchBot action, device unreachable (errorCode $errorCode)")
        } else if (errorCode == CmdResponseStatus.UnableResponse.numVal) {
            throw DeviceException(ProgressErrorType.DEVICE_UNABLE_TO_RESPOND, "failed to execute switchBot action, unable to respond (errorCode $errorCode)")
        } else if (errorCode == CmdResponseStatus.UnableConnect.numVal) {
            throw DeviceException(ProgressErrorType.BLE_CONNECT_ERROR, "failed to execute switchBot action, unable to connect (errorCode $errorCode)")
        } else {
            // Status values that match no enum entry end up here, for example 2, 4, 6 or 10, and
            // so do 1 and 5 if this branch is ever reached.
            throw DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "failed to execute switchBot action, unknown error (bleSwitch errorCode $errorCode)")
        }
    }

    private fun isSuccessResponseCode(): Boolean? {
        if(data.isEmpty()){
            return null
        }

        // This is a signed conversion, but 1 and 5 are positive and compare the same either way; a
        // 0xFF byte becomes -1 and simply counts as not successful.
        val resultCode = data[0].toInt()
        return resultCode == CmdResponseStatus.Complete.numVal || resultCode == CmdResponseStatus.Ok.numVal
    }

    private fun isErrorResponseCode(): Boolean? {
        if(data.isEmpty()){
            return null
        }
        // Any non-empty payload that is not a success counts as an error, so a status of 0 is
        // reported as an error code.
        return isSuccessResponseCode() == false
    }

    /**
     * Status codes found in the first response byte; the values 254 and 255 only match after the
     * unsigned conversion in getErrorCode.
     */
    enum class CmdResponseStatus(val numVal: Int) {
        Complete(1),
        DeviceBusy(3),
        Ok(5),
        DeviceEncrypted(7),
        DeviceUnencrypted(8),
        WrongPassword(9),
        DeviceUnreachable(11),
        UnableResponse(254),
        UnableConnect(255)
    }
}
