/*
 * Supplies the crypto and conversion helpers for VanMoof BLE commands. encrypt and decrypt run AES
 * in ECB mode without padding, taking the key as a hex string that doCryption reshapes to a usable
 * size, and every failure surfaces as a DeviceException. getAuthKey and getUserKeyId pull the key
 * and the user key id out of a DeviceCommand's actions. The remaining helpers convert between
 * integers, strings and bytes, or carry shiftingPoints as JSON in a DeviceAction.
 */
package com.renrivo.labs.vanmoof

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

class VanMoofUtil {

    companion object {

        private val TAG = BaseUtil.createTag(VanMoofUtil::class.java)


        /**
         * This is the key length in characters, not bytes; decrypt enforces it, while encryption
         * relies on its caller to check it.
         */
        val CRYPT_KEY_SIZE = 32

        private const val AUTH_KEY_SIZE = 16
        private const val AES_BLOCK_SIZE = 16
        private const val cryptAlgorithm = "AES"
        private const val cryptInstance = "AES/ECB/NoPadding"

        val readModuleStateAction: DeviceAction = DeviceAction(105, -1)
        val wakeUpAction: DeviceAction = DeviceAction(105, 0)

        fun registerGsonTypeAdapters() {
            BaseUtil.rebuildPrettyGson()
        }

        /**
         * Any exception from the cipher, including a data length that is not a multiple of 16, is
         * rethrown as an ENCRYPT_ERROR DeviceException that reports the data length.
         */
        @Throws(DeviceException::class)
        fun encrypt(encryptKey: String, data: ByteArray): ByteArray {
            try {
                return doCryption(encryptKey, Cipher.ENCRYPT_MODE, data)
            } catch (e: Exception) {
                e.printStackTrace()
                throw DeviceException(ProgressErrorType.ENCRYPT_ERROR, "data-length: ${data.size}, error: ${e.message}")
            }
        }

        @Throws(DeviceException::class)
        fun decrypt(decryptKey: String, data: ByteArray): ByteArray? {
            // The check comes before the try, so a wrong key length yields INVALID_PARAMETER
            // rather than DECRYPT_ERROR.
            if (decryptKey.length != CRYPT_KEY_SIZE) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "decrypt key has not $CRYPT_KEY_SIZE chars (length: ${decryptKey.length})")
            }
            try {
                return doCryption(decryptKey, Cipher.DECRYPT_MODE, data)
            } catch (e: Exception) {
                e.printStackTrace()
                throw DeviceException(ProgressErrorType.DECRYPT_ERROR, "data-length: ${data.size}, error: ${e.message}")
            }
        }

        @Throws(
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        private fun doCryption(cryptKey: String, cryptMode: Int, data: ByteArray?): ByteArray {
            var _key = BaseUtil.hexStringToByteArray(cryptKey)

            LogUtil.v(TAG, "doCryption, cryptMode: $cryptMode, _key-size: ${_key.size}")

            // Example: a decoded 17-byte key loses its first byte, and a 14-byte key is copied to
            // indices 2 to 15 behind two zero bytes. Keys of 16 bytes, or longer than 17, are used
            // unchanged, and the cipher rejects any length other than 16, 24 or 32.
            if (_key.size == AES_BLOCK_SIZE + 1) {
                _key = _key.copyOfRange(1, _key.size)
            } else if (_key.size < AES_BLOCK_SIZE) {
                val aes16 = ByteArray(16)// default filled with zeros
                for (i in _key.indices) {
                    aes16[AES_BLOCK_SIZE - _key.size + i] = _key[i]
                }

                _key = aes16
            }

            val cipher = Cipher.getInstance(cryptInstance)
            cipher.init(cryptMode, SecretKeySpec(_key, cryptAlgorithm))

            // With NoPadding, doFinal only accepts input whose length is a multiple of the 16-byte
            // block.
            return cipher.doFinal(data)
        }

        /**
         * Null gives false, and an empty array gives true because 0 is a multiple of 16. A 20-byte
         * payload gives false.
         */
        fun isDecryptionPossible(data: ByteArray?): Boolean {
            if (data == null) return false
            return if (data.size % AES_BLOCK_SIZE == 0) true else false
        }

        fun getAuthKey(deviceCommand: DeviceCommand): String? {
            // Both getters read the first action of type 300: this one returns its stringValue and
            // getUserKeyId returns its value, so the key and the key id travel in the same action.
            // Each returns null when no such action exists.
            deviceCommand.actions.forEach { action ->
                if (action.type == 300) {
                    return action.stringValue
                }
            }
            return null
        }

        fun getUserKeyId(deviceCommand: DeviceCommand): Int? {
            deviceCommand.actions.forEach { action ->
                if (action.type == 300) {
                    return action.value
                }
            }
            return null
        }

        fun toIntLittleEndian(bArr: ByteArray): Int {
            // Reads the first four bytes least significant first, so 02 01 00 00 gives 258; fewer
            // than four bytes throws BufferUnderflowException.
            val byteBuffer = ByteBuffer.wrap(bArr).order(ByteOrder.LITTLE_ENDIAN)
            return byteBuffer.int
        }

        fun toAsciiString(bArr: ByteArray): String {
            return String(bArr, Charsets.UTF_8)
        }


        /**
         * helper to inform the server about the updated shiftingPoints
         */
        fun getShiftingPointsUpdateAction(points: com.renrivo.labs.vanmoof.VanMoofResponse.ShiftingPoints): DeviceAction {
            // The points are serialized to JSON with BaseUtil.gson, and getExpectedShiftingPoints
            // reads the same JSON back from an action of type 107.
            return DeviceAction(107, null, BaseUtil.gson.toJson(points))
        }

        /**
         * helper to get an expected (updated) shiftingPoints from the server response-value
         */
        @Throws(DeviceException::class)
        fun getExpectedShiftingPoints(action: DeviceAction): com.renrivo.labs.vanmoof.VanMoofResponse.ShiftingPoints? {
            // Actions of any other type give null, while a type 107 action without a string value
            // is an error.
            if (action.type != null && action.type == 107) {
                if (action.stringValue.isNullOrEmpty())
                    throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "no stringValue for updating shiftingPoints")

                return BaseUtil.gson.fromJson(action.stringValue, com.renrivo.labs.vanmoof.VanMoofResponse.ShiftingPoints::class.java)
            }
            return null
        }

        fun toByteArray(i: Int): ByteArray {
            // Most significant byte first, the opposite of toIntLittleEndian: 258 gives 00 00 01
            // 02.
            return byteArrayOf(
                ((i shr 24) and 0xff).toByte(),
                ((i shr 16) and 0xff).toByte(),
                ((i shr 8) and 0xff).toByte(),
                (i and 0xff).toByte()
            )
        }

    }

}
