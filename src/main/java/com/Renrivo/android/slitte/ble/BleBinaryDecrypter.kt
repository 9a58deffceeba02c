/*
 * Parses a binary BLE response into a BleResult and provides byte helpers. After an optional
 * prefix, a frame holds a command id byte, a result byte and a flags byte whose bits 0, 1 and 2
 * announce a device section, a Wi-Fi MAC section and an access point section, in that order.
 * dataIdx is the read cursor; nothing here resets it, so a second call on one instance continues
 * where the first stopped. Any read past the end is caught and yields null.
 */
package com.Renrivo.android.slitte.ble

import com.Renrivo.android.chayns.calls.data.BleAccessPoint
import com.Renrivo.android.chayns.calls.data.BleDevice
import com.Renrivo.android.chayns.calls.data.BleResult
import com.google.gson.Gson
import com.renrivo.javaLogger.Log

import java.math.BigInteger
import kotlin.experimental.or

class BleBinaryDecrypter(prefixLength: Int = 0) {

    var dataIdx: Int = prefixLength

    companion object {
        private val TAG = BleServerService.TAG + ", BleBinaryDecrypter"
        val gson = Gson()

        val macSeparator: String = ":"

        /**
         * Reads the length byte at the given index, then that many bytes as one char each. The
         * length is signed, so a byte of 0x80 or more gives an empty string. Callers step on with
         * length + 1, which holds because replaceSpecialChar swaps one char for one.
         */
        private fun extractString(data: ByteArray, length: Int): String {
            val nameLength = data[length].toInt()
            val nameBuilder = StringBuilder()

            for (nameIdx in length + 1..length + nameLength) {
                // Byte.toChar sign-extends, so byte 0xAE becomes U+FFAE, which replaceSpecialChar
                // maps to U+00AE; other bytes of 0x80 and above stay in U+FF80..U+FFFF.
                nameBuilder.append(data[nameIdx].toChar())
            }
            return replaceSpecialChar(nameBuilder.toString())
        }

        fun setBit(dataPos: Byte, bitPos: Int): Byte {
            return (dataPos or setBit(bitPos))
        }

        fun replaceSpecialChar(str: String): String {
            return str.replace("\uFFAE", "\u00AE")
        }

        /**
         * BigInteger.toByteArray can add a leading sign byte, e.g. "ff" gives [0x00, 0xFF], so
         * only the last byte is kept.
         */
        fun parseMacAddress(macAddress: String): ByteArray {
            val macParts = macAddress.split(macSeparator.toRegex()).toTypedArray()
            val macAddressBytes = ByteArray(macParts.size)
            for (i in macParts.indices) {
                val hex = BigInteger(macParts[i], 16)
                val bytes = hex.toByteArray()
                macAddressBytes[i] = bytes[bytes.size - 1]
            }
            return macAddressBytes
        }

        /**
         * Writes a length byte, then the low 8 bits of each char code; null and an empty string
         * both become a single 0 byte.
         */
        fun addStringWithLength(res: ArrayList<Byte>, strToAdd: String?) {
            strToAdd?.let {
                res.add(strToAdd.length.toByte())
                for (i in strToAdd.indices) {
                    res.add(strToAdd[i].code.toByte())
                }
            } ?: res.add(0.toByte())
        }

        /**
         * Every byte gets a leading space and two upper-case hex digits; negative bytes print
         * unsigned, e.g. -1 gives " FF".
         */
        fun byteArrayToHex(bytes: ByteArray?): String {
            if (bytes == null) {
                return ""
            }
            val hex = StringBuilder(2 * bytes.size)
            for (b in bytes) {
                hex.append(String.format(" %02x", b).uppercase())
            }
            return hex.toString()
        }

        /**
         * Gives lower-case hex, while getMacString gives upper case.
         */
        fun convertMacAddress(mac: ByteArray): String {
            val sb = StringBuilder(18)
            for (b in mac) {
                if (sb.isNotEmpty()) sb.append(':')
                sb.append(String.format("%02x", b))
            }
            return sb.toString()
        }

        fun toUByte(v: Byte): Int {
            return v.toInt().and(0xFF)
        }

        fun convertToHex(hex: Byte): String {
            return String.format("%02x", hex).uppercase()
        }

        fun getMacString(byteA: Byte, byteB: Byte, byteC: Byte, byteD: Byte, byteE: Byte, byteF: Byte): String {
            return convertToHex(byteA) + ":" +
                    convertToHex(byteB) + ":" +
                    convertToHex(byteC) + ":" +
                    convertToHex(byteD) + ":" +
                    convertToHex(byteE) + ":" +
                    convertToHex(byteF)
        }

        /**
         * Sign extension of a negative byte leaves bits 0 to 7 unchanged, so those positions test
         * correctly.
         */
        fun isBitSet(dataPos: Byte, bitPos: Int): Boolean {
            return (dataPos.toInt().and(1.shl(bitPos))!=0)
        }

        /**
         * Position 7 gives 0x80, which is -128 as a signed Byte.
         */
        fun setBit(pos: Int): Byte {
            return (1.shl(pos)).toByte()
        }

    }
    fun decryptBinaryToBleResult(data: ByteArray): BleResult? {
        try {
            // Only the three header bytes are checked up front; a short section throws inside the
            // try and returns null.
            if(data.size < dataIdx + 3)
                return null

            val cmdId = data[dataIdx++].toInt()
            val result = data[dataIdx++]

            // All three flags come from one byte before dataIdx moves past it.
            var bleDeviceDataAvailable = isBitSet(data[dataIdx], 0)
            var wlanMacAvailable = isBitSet(data[dataIdx], 1)
            var accessPointAvailable = isBitSet(data[dataIdx], 2)

            val bleResult = BleResult(cmdId)
            bleResult.setResult(result.toInt())
            dataIdx++
            var lengthPosition: Int
            if (bleDeviceDataAvailable) {
                val isActive = isBitSet(data[dataIdx], 0)
                val hasPinTraffic = isBitSet(data[dataIdx], 1)
                val hasBoxTraffic = isBitSet(data[dataIdx], 2)
                val hasAnpTraffic = isBitSet(data[dataIdx], 3)
                val boxLicenseAvailable = isBitSet(data[dataIdx], 4)
                val anpLicenseAvailable = isBitSet(data[dataIdx], 5)
                val pinLicenseAvailable = isBitSet(data[dataIdx], 6)
                // Pre-increment steps off the status byte; dataIdx ends on the sixth MAC byte
                // until the increment below.
                val macBleByte1 = data[++dataIdx]
                val macBleByte2 = data[++dataIdx]
                val macBleByte3 = data[++dataIdx]
                val macBleByte4 = data[++dataIdx]
                val macBleByte5 = data[++dataIdx]
                val macBleByte6 = data[++dataIdx]

                val address = getMacString(
                    macBleByte1,
                    macBleByte2,
                    macBleByte3,
                    macBleByte4,
                    macBleByte5,
                    macBleByte6
                )
                dataIdx++

                // each string is preceded by its length byte
                lengthPosition = dataIdx
                val createdDate = extractString(data, lengthPosition)

                // Example: a created date "abc" at position 12 puts the name's length byte at 16.
                lengthPosition += createdDate.length + 1
                val name = extractString(data, lengthPosition)

                lengthPosition += name.length + 1
                val deviceInfo = extractString(data, lengthPosition)

                dataIdx = lengthPosition + deviceInfo.length + 1

                // The last two arguments are null unless status bit 5 or bit 6, respectively, is
                // set.
                val bleDevice = BleDevice(
                    name,
                    address,
                    createdDate,
                    deviceInfo,
                    isActive,
                    hasPinTraffic,
                    hasBoxTraffic,
                    if(anpLicenseAvailable) hasAnpTraffic else null,
                    if(pinLicenseAvailable) boxLicenseAvailable else null
                )
                bleResult.setBleDevice(bleDevice)
            }
            if (wlanMacAvailable) {

                // No pre-increment here, since dataIdx already points at the first byte after the
                // previous section.
                val macBleByte1 = data[dataIdx]
                val macBleByte2 = data[++dataIdx]
                val macBleByte3 = data[++dataIdx]
                val macBleByte4 = data[++dataIdx]
                val macBleByte5 = data[++dataIdx]
                val macBleByte6 = data[++dataIdx]

                val address = getMacString(
                    macBleByte1,
                    macBleByte2,
                    macBleByte3,
                    macBleByte4,
                    macBleByte5,
                    macBleByte6
                )
                dataIdx++
                bleResult.setWlanMacAddress(address)
            }
            if (accessPointAvailable) {
                val authentication = isBitSet(data[dataIdx], 0)
                // RSSI and frequency are signed bytes, so values above 127 come out negative.
                val apRssi = data[++dataIdx].toInt()
                val apFrequency = data[++dataIdx].toInt()

                //Lese Name/SSID
                lengthPosition = ++dataIdx
                val name = extractString(data, lengthPosition)
                dataIdx = lengthPosition + name.length + 1

                val accessPoint = BleAccessPoint(name, apRssi, apFrequency, authentication)
                bleResult.setAccessPoint(accessPoint)
            }
            Log.v(TAG,"decrypted OK, dataIdx: $dataIdx, binary data: ${byteArrayToHex(data)}\nresult: ${gson.toJson(bleResult)}")
            return bleResult
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to decrypt, binary data: ${byteArrayToHex(data)}")
            return null
        }
    }
}
