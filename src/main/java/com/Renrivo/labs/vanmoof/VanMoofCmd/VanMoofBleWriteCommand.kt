/*
 * Prepares the payload of one BLE write in three steps, each reading the field the previous step
 * wrote. fillUpTo16BytesAndUseChallengeCodeIfNecessary rebuilds data as a 16-byte block,
 * encryptIfNecessary turns data into encryptedData, and appendKeyIndexToEncryptedDataIfNecessary
 * adds four user key id bytes to encryptedData. The steps must run in that order: encrypting first
 * would encrypt the unpadded data, and appending before encryption would have its result
 * overwritten. The encryption key and the user key id come from the actions of the passed
 * DeviceCommand.
 */
package com.renrivo.labs.vanmoof.VanMoofCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.vanmoof.VanMoofUtil

class VanMoofBleWriteCommand(
    serviceUuid: String,
    characteristic: String,
    rawData: ByteArray?,
    useEncryption: Boolean,
    val useChallengeCode: Boolean,
    val commandType: Byte? = null,
    val appendKeyIndex: Boolean
) : VanMoofBleCommand(
    bleActionType = 1,
    serviceUuid = ParcelUuid.fromString(serviceUuid),
    characteristicUuid = ParcelUuid.fromString(characteristic),
    data = rawData,
    useEncryption = useEncryption
) {
    private val TAG = BaseUtil.createTag(VanMoofBleWriteCommand::class.java)

    /**
     * Fills the data up (with zeros) to 16 bytes, prefixed by the first two bytes of the
     * challenge code (if used) and the command type (if set).
     */
    fun fillUpTo16BytesAndUseChallengeCodeIfNecessary(challengeCode: ByteArray?) {
        val newData = ByteArray(16)
        for (i1 in 0 until newData.size) {
            newData[i1] = 0.toByte()
        }

        // Only the first two bytes of the challenge code are used, so a code shorter than two
        // bytes is ignored even when useChallengeCode is set.
        val haveToUseChallengeCode = useChallengeCode && challengeCode != null && challengeCode.size > 1

        var bufferIndex = 0
        if (haveToUseChallengeCode && challengeCode != null) {
            newData[0] = challengeCode[0]
            newData[1] = challengeCode[1]
            bufferIndex = 2
            LogUtil.v(TAG, "using challenge code ${BaseUtil.byteArrayToHex(challengeCode)}:")
        }

        // The command type goes right after the prefix, at index 2 with a challenge code or index
        // 0 without. Example: challenge ab cd ef, type 05 and data 01 02 give ab cd 05 01 02
        // followed by eleven zero bytes.
        if (commandType != null) {
            newData[bufferIndex] = commandType;
            ++bufferIndex
        }

        // data must fit in the room left after the prefix, which is 13 bytes with both challenge
        // code and type; a longer array makes this copy throw ArrayIndexOutOfBoundsException.
        data?.let {
            for (i in it.indices) {
                newData[i + bufferIndex] = it[i]
            }
        }

        LogUtil.v(TAG, "data: ${BaseUtil.byteArrayToHex(data)}")

        if (haveToUseChallengeCode) {
            LogUtil.v(TAG, "data with challenge code: ${BaseUtil.byteArrayToHex(newData)}")
        }
        // Replacing data means encryptIfNecessary sees exactly one 16-byte block, which the
        // unpadded AES mode in VanMoofUtil needs.
        data = newData
    }

    /**
     * Encrypt data from Command (if needed).
     * Pass data to encryptedData.
     */
    @Throws(DeviceException::class)
    fun encryptIfNecessary(deviceCommand: DeviceCommand) {
        if (useEncryption) {

            val authKey = VanMoofUtil.getAuthKey(deviceCommand) ?: throw DeviceException(ProgressErrorType.ENCRYPT_ERROR, "BLE_AUTHORIZE error, no authKey")
            // The length is checked here because VanMoofUtil.encrypt does not check the key length
            // itself.
            if (authKey.length != VanMoofUtil.CRYPT_KEY_SIZE) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "encrypt key has not ${VanMoofUtil.CRYPT_KEY_SIZE} chars (length: ${authKey.length})")
            }

            data.let {
                // Null or empty data is passed through unchanged, since there is nothing to
                // encrypt.
                if (it?.isNotEmpty() != true) {
                    encryptedData = data
                } else {
                    encryptedData = VanMoofUtil.encrypt(authKey, it)
                    LogUtil.v(TAG, "data encrypted!:")
                    LogUtil.v(TAG, "data: ${BaseUtil.byteArrayToHex(data)}")
                    LogUtil.v(TAG, "encrypted: ${BaseUtil.byteArrayToHex(encryptedData)}")
                }
            }
        } else encryptedData = data
    }

    /**
     * Append the userKeyId to the encrypted data (if needed).
     */
    @Throws(DeviceException::class)
    fun appendKeyIndexToEncryptedDataIfNecessary(deviceCommand: DeviceCommand) {
        if (appendKeyIndex) {
            // With no encrypted data the size counts as 0, so the result is just the four key id
            // bytes.
            val encryptedDataSize = encryptedData?.size ?: 0

            val userKeyId = VanMoofUtil.getUserKeyId(deviceCommand)
                ?: throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "getAuthorizeCommand error, no userKeyId")

            // The key id bytes are big-endian. Example: 16 encrypted bytes plus user key id 5 give
            // 20 bytes ending in 00 00 00 05.
            val byteArray: ByteArray = VanMoofUtil.toByteArray(userKeyId)

            val newEncryptedData = ByteArray(encryptedDataSize + byteArray.size)

            encryptedData?.let {
                for (i2 in it.indices) {
                    newEncryptedData[i2] = it[i2]
                }
            }


            for (i in byteArray.indices) {
                newEncryptedData[i + encryptedDataSize] = byteArray[i]
            }

            encryptedData = newEncryptedData
        }
    }
}
