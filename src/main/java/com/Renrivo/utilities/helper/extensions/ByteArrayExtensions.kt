package com.renrivo.utilities.helper.extensions

import java.nio.ByteBuffer
import java.util.UUID
import kotlin.experimental.and
import kotlin.experimental.inv
import kotlin.experimental.or
import kotlin.experimental.xor

// Numbers are read big-endian. Bits are counted from the lowest bit of the first byte: bit 0 is
// 0x01 of byte 0, bit 8 is 0x01 of byte 1.

/**
 * The bytes as an unsigned big-endian number, e.g. [0x01, 0x02] gives 258.
 */
fun ByteArray.toInt(): Int {
    var result = 0
    for (byte in this) {
        result = (result shl 8) or (byte.toInt() and 0xFF)
    }
    return result
}

/**
 * The bytes as a big-endian number; eight bytes give the full signed Long.
 */
fun ByteArray.toLong(): Long {
    var result = 0L
    for (byte in this) {
        result = (result shl 8) or (byte.toLong() and 0xFF)
    }
    return result
}

/**
 * Two upper-case hex digits per byte, no separator, e.g. [0x0A, 0xFF] gives "0AFF".
 */
fun ByteArray.toHexString(): String {
    val builder = StringBuilder(size * 2)
    for (byte in this) {
        builder.append(String.format("%02X", byte.toInt() and 0xFF))
    }
    return builder.toString()
}

/**
 * The first 16 bytes as a UUID, most significant bits first.
 */
fun ByteArray.toUUID(): UUID {
    val buffer = ByteBuffer.wrap(this)
    return UUID(buffer.long, buffer.long)
}

fun ByteArray.isSet(bit: Int): Boolean {
    return (this[bit / 8] and mask(bit)) != 0.toByte()
}

/**
 * Sets the bit, or clears it when value is false.
 */
fun ByteArray.set(bit: Int, value: Boolean = true) {
    if (value) {
        this[bit / 8] = this[bit / 8] or mask(bit)
    } else {
        clear(bit)
    }
}

fun ByteArray.clear(bit: Int) {
    this[bit / 8] = this[bit / 8] and mask(bit).inv()
}

fun ByteArray.toggle(bit: Int) {
    this[bit / 8] = this[bit / 8] xor mask(bit)
}

private fun mask(bit: Int): Byte = (1 shl (bit % 8)).toByte()
