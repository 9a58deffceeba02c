/*
 * Reversibly encodes legacy person IDs (eight digits with a dash after the third) and device IDs
 * (IMEI numbers or hex IDs) into byte arrays, UUIDs or iBeacon major/minor pairs, and decodes them
 * back. Each encoder places the ID bytes among random bytes, then either adds the 4-byte pidMix or
 * XORs with the 256-byte pidKey table. The XOR starts at a key index taken from the leading random
 * bytes through getKeyStart and wraps after 255. Each decoder must recover the same layout and key
 * start, from the array length, a marker nibble in the UUID or five plain bits in the beacon
 * value. UUID forms go through encryptBytes and decryptBytes.
 */
package com.renrivo.utilities.helper.crypto

import com.renrivo.utilities.helper.extensions.hexToByte
import com.renrivo.utilities.helper.extensions.hexToByteArray
import com.renrivo.utilities.helper.extensions.isImei
import com.renrivo.utilities.helper.extensions.isLegacyPersonId
import com.renrivo.utilities.helper.extensions.isMac
import com.renrivo.utilities.helper.extensions.toHexString
import com.renrivo.utilities.helper.extensions.toInt
import com.renrivo.utilities.helper.extensions.toLong
import com.renrivo.utilities.helper.extensions.toUUID
import com.renrivo.utilities.helper.extensions.toByteArray
import java.util.UUID
import kotlin.experimental.and
import kotlin.experimental.or
import kotlin.experimental.xor
import kotlin.jvm.JvmStatic

/**
 * No method here writes pidMix or pidKey, so an encoder and its decoder only match while both read
 * the same table contents.
 */
object Scramble {
    //<editor-fold desc="Fields">
    // Key placeholder (4 bytes)
    private val pidMix = ByteArray(4)

    // Key placeholder (256 bytes, the key index wraps after 255)
    private val pidKey = ByteArray(256)
    //</editor-fold>

    //<editor-fold desc="Protocol">

    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun scramblePersonId(personId: String?, size: Int): ByteArray {
        // The ID's digits are later parsed two at a time as hex, so "123-45678" becomes the bytes
        // 0x12 0x34 0x56 0x78.
        if (!personId.isLegacyPersonId()) {
            throw IllegalArgumentException("Parameter 'personId' is not a legacy personId ([0-9]{3}-[0-9]{5})")
        }
        if (size < 4) {
            throw IllegalArgumentException("Parameter 'size' has to be 4 or greater")
        }

        val data = Random.generateRandom(size)
        val padding = size - 4
        // Size 4 gives offset 0, sizes 5 to 10 give 1, and 11 or more give 4. For example, size 8
        // puts the ID at indices 1..4 and leaves the other bytes random.
        val padding2 = when {
            padding > 6 -> 4
            padding > 0 -> 1
            else -> 0
        }

        val pId = personId!!.replace("-", "")
        // Each byte gets its pidMix byte added with 8-bit wraparound and is stored in the order
        // 78, 56, 12, 34.
        data.set(index = padding2, value = (pId.substring(6 until 8).hexToByte() + pidMix[0]).toByte())
        data.set(index = padding2 + 1, value = (pId.substring(4 until 6).hexToByte() + pidMix[1]).toByte())
        data.set(index = padding2 + 2, value = (pId.substring(0 until 2).hexToByte() + pidMix[2]).toByte())
        data.set(index = padding2 + 3, value = (pId.substring(2 until 4).hexToByte() + pidMix[3]).toByte())

        return data
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun unscramblePersonId(data: ByteArray): String {
        if (data.size < 4) {
            throw IllegalArgumentException("The size of 'data' has to be 4 or greater")
        }
        // The offset is derived from the length alone, so data must have the same size it was
        // scrambled with.
        val padding2 = when {
            data.size - 4 > 6 -> 4
            data.size - 4 > 0 -> 1
            else -> 0
        }

        val buffer = ByteArray(4) { 0 }

        // Subtracting the mix undoes the wrapped addition and restores the order 12, 34, 56, 78.
        // The hex string is then "12345678", which becomes "123-45678".
        buffer[0] = (data[padding2 + 2] - pidMix[2]).toByte()
        buffer[1] = (data[padding2 + 3] - pidMix[3]).toByte()
        buffer[2] = (data[padding2 + 1] - pidMix[1]).toByte()
        buffer[3] = (data[padding2] - pidMix[0]).toByte()

        var pId = buffer.toHexString()

        return pId.substring(startIndex = 0, endIndex = 3) + "-" + pId.substring(startIndex = 3)
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun scramblePersonIdAdv(personId: String?, size: Int): ByteArray {
        if (!personId.isLegacyPersonId()) {
            throw IllegalArgumentException("Parameter 'personId' is not a legacy personId ([0-9]{3}-[0-9]{5})")
        }
        // Sizes 4 and 5 use the plain layout, and that layout rejects sizes below 4.
        if (size < 6) {
            return scramblePersonId(personId, size)
        }

        val data = Random.generateRandom(size)
        val pId = personId!!.replace("-", "")

        // Indices 0 and 1 stay random and only choose the key start, so they are never XORed.
        data[2] = pId.substring(6 until 8).hexToByte()
        data[3] = pId.substring(4 until 6).hexToByte()
        data[4] = pId.substring(0 until 2).hexToByte()
        data[5] = pId.substring(2 until 4).hexToByte()

        // The random tail is XORed too. XOR is its own inverse, so the same loop in the decoder
        // undoes it.
        var keyIndex = getKeyStart(data[0], data[1])
        for (index in 2 until data.size) {
            data[index] = data[index] xor pidKey[keyIndex++]
            if (keyIndex > 255) {
                keyIndex = 0
            }
        }

        return data
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun unscramblePersonIdAdv(data: ByteArray): String {
        if (data.size < 6) {
            return unscramblePersonId(data)
        }

        // The XOR is done in place, so the caller's array is changed.
        var keyIndex = getKeyStart(data[0], data[1])
        for (index in 2 until data.size) {
            data[index] = data[index] xor pidKey[keyIndex++]
            if (keyIndex > 255) {
                keyIndex = 0
            }
        }

        val buffer = ByteArray(4) { 0 }

        buffer[0] = data[4]
        buffer[1] = data[5]
        buffer[2] = data[3]
        buffer[3] = data[2]

        var pId = buffer.toHexString()

        return pId.substring(startIndex = 0, endIndex = 3) + "-" + pId.substring(startIndex = 3)
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun scrambleDeviceId(deviceId: String, size: Int): ByteArray {
        if (size < 8) {
            throw IllegalArgumentException("Parameter 'size' has to be 8 or greater")
        }

        val data = Random.generateRandom(size)

        // An IMEI is read as a decimal number. Any other ID gets "8000" prepended and is parsed as
        // hex, so a 12-hex-digit ID becomes 8 bytes starting with 0x80.
        val id = when (deviceId.isImei()) {
            true -> {
                deviceId.toLong().toByteArray()
            }
            else -> {
                ("8000$deviceId").hexToByteArray()
            }
        }

        // Size 8 leaves no random lead byte and uses the fixed start 0x42. Size 9 takes the key
        // from data[0], and size 10 or more takes it from data[0] and data[1].
        val padding = when {
            data.size > 9 -> 2
            data.size > 8 -> 1
            else -> 0
        }

        var keyIndex = when {
            padding > 1 -> getKeyStart(data[0], data[1])
            padding > 0 -> getKeyStart(data[0])
            else -> 0x42
        }

        // Only the ID bytes are XORed, and the bytes after them stay as generated.
        for (index in id.indices) {
            data[index + padding] = id[index] xor pidKey[keyIndex++]
            if (keyIndex > 255) {
                keyIndex = 0
            }
        }

        return data
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun unscrambleDeviceId(data: ByteArray): String {
        if (data.size < 8) {
            throw IllegalArgumentException("The size of 'data' has to be 8 or greater")
        }

        val padding = when {
            data.size > 9 -> 2
            data.size > 8 -> 1
            else -> 0
        }

        var keyIndex = when {
            padding > 1 -> getKeyStart(data[0], data[1])
            padding > 0 -> getKeyStart(data[0])
            else -> 0x42
        }

        // This XORs through to the end, including the untouched random tail. Only the 8 bytes
        // after the padding are read, so the tail does not matter. The caller's array is changed
        // in place.
        for (index in padding until data.size) {
            data[index] = data[index] xor pidKey[keyIndex++]
            if (keyIndex > 255) {
                keyIndex = 0
            }
        }

        val buffer = ByteArray(8) { 0 }

        for (index in padding until (padding + 8)) {
            buffer[index - padding] = data[index]
        }

        // A clear top bit means a numeric IMEI, shown as 15 digits. A set top bit marks the 0x80
        // 0x00 prefix, which is dropped, leaving the hex of bytes 2..7.
        return when ((buffer[0] and 0x7F.inv().toByte()) == 0x0.toByte()) {
            true -> buffer.toLong().toString().padStart(15, '0')
            else -> buffer.sliceArray(2 until buffer.size).toHexString()
        }
    }

    @Suppress("SpellCheckingInspection")
    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun scramblePersonId(personId: String): UUID {
        if (!personId.isLegacyPersonId()) {
            throw IllegalArgumentException("Parameter 'personId' is not a legacy personId ([0-9]{3}-[0-9]{5})")
        }

        // Here the bytes keep their natural order, and the hiding is left to encryptBytes.
        val data = ByteArray(4) { 0 }
        val pId = personId.replace("-", "")
        data[0] = pId.substring(0 until 2).hexToByte()
        data[1] = pId.substring(2 until 4).hexToByte()
        data[2] = pId.substring(4 until 6).hexToByte()
        data[3] = pId.substring(6 until 8).hexToByte()

        return encryptBytes(data)
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun unscramblePersonId(value: UUID): String {
        val data = decryptBytes(value)
        // decryptBytes always returns 15 bytes, and only the first 4 hold the ID.
        val pId = data.sliceArray(0..3).toHexString()
        return pId.substring(startIndex = 0, endIndex = 3) + "-" + pId.substring(startIndex = 3)
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun scrambleDeviceId(deviceId: String): UUID {
        if (!deviceId.isImei() && !deviceId.isMac()) {
            throw IllegalArgumentException("Parameter 'deviceId' is not a valid deviceId")
        }

        val data =
            when (deviceId.isImei()) {
                true -> {
                    deviceId.toLong().toByteArray()
                }
                else -> {
                    ("8000${deviceId}").hexToByteArray()
                }
            }

        return encryptBytes(data)
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun unscrambleDeviceId(value: UUID): String {
        // The same top-bit test as the sized decoder tells an IMEI from a prefixed hex ID.
        val data = decryptBytes(value).sliceArray(0..7)

        return when ((data[0] and 0x7F.inv().toByte()) == 0x0.toByte()) {
            true -> data.toLong().toString().padStart(15, '0')
            else -> data.sliceArray(2 until data.size).toHexString()
        }
    }

    //</editor-fold>

    //<editor-fold desc="IBeacon">

    @Suppress("SpellCheckingInspection")
    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun scramblePersonIdToMajorMinor(personId: String): Pair<Int, Int> {
        if (!personId.isLegacyPersonId()) {
            throw IllegalArgumentException("Parameter 'personId' is not a legacy personId ([0-9]{3}-[0-9]{5})")
        }

        // The digits are read as decimal, for example 12345678. The shift frees the low 5 bits for
        // the key index. Only the 32-bit pattern matters, even if the sign bit gets set.
        val data = (personId.replace("-", "").toInt() shl 5).toByteArray(32)

        // The random index is 0..31. An odd index starts the key at index+0x2A, an even one at
        // index+0x41.
        val keyIndex = (Random.generateRandom(1)[0] and 0x1F).toByte()
        var keyPos = keyIndex.toInt()
        if ((keyIndex and 0x1) == 0x1.toByte()) {
            keyPos += 0x2A
        } else {
            keyPos += 0x41
        }

        for (index in 0 .. 3) {
            data[index] = data[index] xor pidKey[keyPos++]
            if (keyPos > 255) {
                keyPos = 0
            }
        }

        // After the XOR, the low 5 bits of the last byte are replaced with the plain key index, so
        // the decoder can read it before decrypting.
        data[3] = (data[3] and 0x1F.inv().toByte()) or keyIndex

        // The upper 16 bits become major and the lower 16 bits minor.
        return Pair(
            data.sliceArray(0..1).toInt(),
            data.sliceArray(2..3).toInt()
        )
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun unscramblePersonId(major: Int, minor: Int): String {
        val data =
            major.toByteArray(16) +
            minor.toByteArray(16)

        // The key index sits unencrypted in the low 5 bits. After the XOR those bits are garbage,
        // but the shift right by 5 drops them.
        var keyIndex = (data[3] and 0x1F).toInt()
        if ((keyIndex and 0x1) == 0x1) {
            keyIndex += 0x2A
        } else {
            keyIndex += 0x41
        }
        var keyPos = keyIndex

        for (index in 0 .. 3) {
            data[index] = data[index] xor pidKey[keyPos++]
            if (keyPos > 255) {
                keyPos = 0
            }
        }

        // The arithmetic shift can copy the sign bit into the top. Masking the first byte to 0x07
        // keeps exactly the 27 bits that held the original number.
        val result = (data.toInt() shr 5).toByteArray()
        result[0] = result[0] and 0x07

        // Padding restores leading zeros, so 1234567 becomes "012-34567".
        var pId = result.toInt().toString().padStart(8, '0')
        return pId.substring(startIndex = 0, endIndex = 3) + "-" + pId.substring(startIndex = 3)
    }

    @Suppress("NAME_SHADOWING")
    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun encryptBytes(value: ByteArray): UUID {
        // Sixteen bytes minus the two high nibbles reserved in bytes 6 and 8 leave room for 15
        // bytes.
        if (value.size > 15) {
            throw IllegalArgumentException("The data to pack must not exceed 15 bytes")
        }
        val value1 = value
        val data = Random.generateRandom(16)

        var byteIndex = 0
        var half: Byte = 0
        // The loop walks from index 15 down. value[0..6] fill indices 15..9 and value[7] is split
        // across bytes 8 and 6. value[8] goes to index 7 and value[9..14] to indices 5..0.
        // Unfilled indices keep their random bytes.
        for (index in data.indices.reversed()) {
            when (index) {
                8 -> {
                    if (byteIndex < value1.size) {
                        data[index] = (data[index] and 0xF0.toByte()) or (value1[byteIndex] and 0x0F)
                        half = (value1[byteIndex].toInt() shr 4).toByte() and 0x0F
                        ++byteIndex
                    }
                }
                // If value has fewer than 8 bytes, half stays 0.
                6 -> data[index] = (data[index] and 0xF0.toByte()) or half
                else -> {
                    if (byteIndex < value1.size) {
                        data[index] = value1[byteIndex]
                        ++byteIndex
                    }
                }
            }
        }

        // A 15-byte value fills everything and falls back to key start 0x42. A 14-byte value
        // leaves index 0 random, and shorter values leave indices 0 and 1 random for getKeyStart.
        val padding2 = when {
            value1.size == 15 -> 0
            value1.size == 14 -> 1
            else -> 2
        }

        var keyIndex = if (padding2 > 1) {
            getKeyStart(data[0], data[1])
        } else if (padding2 > 0) {
            getKeyStart(data[0])
        } else {
            0x42
        }

        for (index in padding2 until data.size) {
            data[index] = data[index] xor pidKey[keyIndex++]
            if (keyIndex > 255) {
                keyIndex = 0
            }
        }

        val version = when (padding2) {
            1 -> 0x40
            2 -> 0x60
            else -> 0x20
        }

        // Byte 6 gets the version-4 nibble of a UUID. The high nibble of byte 8 records padding2
        // as 0x20, 0x40 or 0x60. Both are written after the XOR, so they stay readable, and only
        // low nibbles carry payload there.
        data[6] = (data[6] and 0x0F) or 0x40
        data[8] = (data[8] and 0x0F) or version.toByte()

        return data.toUUID()
    }

    @Suppress("SpellCheckingInspection")
    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun decryptBytes(value: UUID): ByteArray {
        val value1 = value
        val uuidData = value1.mostSignificantBits.toByteArray() +
                value1.leastSignificantBits.toByteArray()

        // The marker must be read before the XOR below changes byte 8.
        val version = uuidData[8] and 0xF0.toByte()

        var padding2 = when (version.toInt()) {
            0x40 -> 1
            0x60 -> 2
            else -> 0
        }

        var keyIndex = if (padding2 > 1) {
            getKeyStart(uuidData[0], uuidData[1])
        } else if (padding2 > 0) {
            getKeyStart(uuidData[0])
        } else {
            0x42
        }
        for (index in padding2 until uuidData.size) {
            uuidData[index] = uuidData[index] xor pidKey[keyIndex++]
            if (keyIndex > 255) {
                keyIndex = 0
            }
        }

        var byteIndex = 0
        val data = ByteArray(15) { 0 }
        for (index in uuidData.indices.reversed()) {
            when (index) {
                8 -> {
                    // The low nibble of byte 6 becomes the high nibble and the low nibble of byte
                    // 8 the low nibble, rebuilding value[7].
                    data[byteIndex] = ((uuidData[6] and 0x0F).toInt() shl 4).toByte() or (uuidData[8] and 0x0F)
                    ++byteIndex
                }
                6 -> {
                    // the low nibble of byte 6 is merged in at index 8
                }
                else -> {
                    data[byteIndex] = uuidData[index]
                    ++byteIndex
                }
            }
        }

        // Inputs shorter than 15 bytes come back with decrypted random bytes after them, so
        // callers slice off what they need.
        return data
    }

    //</editor-fold>

    //<editor-fold desc="Internal Helper">

    @Suppress("NOTHING_TO_INLINE")
    private inline fun getKeyStart(b0: Byte): Int {
        // Passing 0, which is even, as the first byte makes b0 always chosen, read as unsigned
        // 0..255.
        return getKeyStart(0.toByte(), b0)
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun getKeyStart(b0: Byte, b1: Byte): Int {
        var keyIndex = b0.toInt()
        // An odd first byte is used itself. This includes negative odd values, since % keeps the
        // sign, so -3 % 2 is -1. An even first byte hands over to b1.
        if (keyIndex % 2 == 0) {
            keyIndex = b1.toInt()
        }
        // This maps signed bytes to 0..255. For example, b0=0x04 and b1=0xF0 give -16, which
        // becomes 240, and b0=-3 gives 253.
        if (keyIndex < 0) {
            keyIndex += 256
        }
        return keyIndex
    }

    //</editor-fold>
}
