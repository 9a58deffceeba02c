package com.renrivo.utilities.helper.extensions

private val legacyPersonIdRegex = Regex("^[0-9]{3}-[0-9]{5}$")
private val imeiRegex = Regex("^[0-9]{15}$")
private val macRegex = Regex("^[0-9A-Fa-f]{12}$")

/**
 * A personId of the form "123-45678".
 */
fun String?.isLegacyPersonId(): Boolean = this != null && legacyPersonIdRegex.matches(this)

/**
 * 15 decimal digits.
 */
fun String.isImei(): Boolean = imeiRegex.matches(this)

/**
 * 12 hex digits without separators, e.g. "A1B2C3D4E5F6".
 */
fun String.isMac(): Boolean = macRegex.matches(this)

/**
 * Two hex digits as a byte, e.g. "FF" gives -1.
 */
fun String.hexToByte(): Byte = Integer.parseInt(this, 16).toByte()

/**
 * Each pair of hex digits as one byte, e.g. "0AFF" gives [0x0A, 0xFF].
 */
fun String.hexToByteArray(): ByteArray {
    require(length % 2 == 0) { "hex string must have an even length: $this" }
    return ByteArray(length / 2) { index -> substring(index * 2, index * 2 + 2).hexToByte() }
}
