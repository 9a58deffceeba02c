package com.renrivo.utilities.helper.extensions

import java.nio.ByteBuffer
import java.util.UUID

/**
 * The 16 bytes of the UUID, most significant bits first.
 */
fun UUID.getBytes(): ByteArray {
    return ByteBuffer.allocate(16)
        .putLong(mostSignificantBits)
        .putLong(leastSignificantBits)
        .array()
}

/**
 * True for the nil UUID 00000000-0000-0000-0000-000000000000.
 */
fun UUID.isEmpty(): Boolean = mostSignificantBits == 0L && leastSignificantBits == 0L
