package com.renrivo.utilities.helper.extensions

/**
 * The lowest [bits] bits as big-endian bytes, e.g. 0x0102.toByteArray(16) gives [0x01, 0x02].
 */
fun Int.toByteArray(bits: Int = 32): ByteArray {
    val size = bits / 8
    return ByteArray(size) { index -> (this shr (8 * (size - 1 - index))).toByte() }
}

/**
 * The lowest [bits] bits as big-endian bytes; the default gives all eight.
 */
fun Long.toByteArray(bits: Int = 64): ByteArray {
    val size = bits / 8
    return ByteArray(size) { index -> (this shr (8 * (size - 1 - index))).toByte() }
}

/**
 * The value limited to min..max.
 */
fun Int.range(min: Int, max: Int): Int = coerceIn(min, max)
