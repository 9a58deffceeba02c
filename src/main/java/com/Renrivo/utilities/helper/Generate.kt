package com.renrivo.utilities.helper

import com.renrivo.utilities.helper.extensions.isEmpty
import com.renrivo.utilities.helper.extensions.toByteArray
import com.renrivo.utilities.helper.extensions.toUUID
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.UUID
import kotlin.experimental.and
import kotlin.experimental.or

object Generate {
    private const val DEFAULT_VERSION = 5

    /**
     * Generates a new `UUID` based on a namespace `UUID` and object as `ByteArray`.
     *
     * @param nameSpace The namespace `UUID`
     * @param name      The object as `ByteArray`. This should be an UTF-8 encoded `String` or a `ByteArray`
     * @param version   The version for the generation mode. `MD5` (`3`) or `SHA-1` (`5`)
     * @return The generated `UUID`
     */
    @JvmStatic
    fun generateUUID(nameSpace: UUID, name: ByteArray, version: Int = DEFAULT_VERSION): UUID {
        // Only versions 3 (MD5) and 5 (SHA-1) are accepted. Anything else throws before hashing.
        if (version != 3 && version != 5) {
            throw IllegalArgumentException("parameter `version` has to be either '3' or '5'")
        } else if (nameSpace.isEmpty()) {
            throw IllegalArgumentException("parameter `nameSpace` cannot be empty")
        } else if (name.isEmpty()) {
            throw IllegalArgumentException("parameter `name` cannot be empty")
        }

        val mdString = if (version == 3) "MD5" else "SHA-1"
        val md = MessageDigest.getInstance(mdString)

        // The hash input is the namespace's high 64 bits, then its low 64 bits, then the name
        // bytes.
        val input = nameSpace.mostSignificantBits.toByteArray() +
                nameSpace.leastSignificantBits.toByteArray() +
                name

        // SHA-1 yields 20 bytes and MD5 yields 16, so keeping the first 16 fits both into a UUID.
        val output = md.digest(input).sliceArray(0..15)

        // set version field
        output[6] = output[6] and 0x0F/* clear version  */
        // The version sits in the high nibble of byte 6. For version 5, 0xAB becomes 0x0B, then
        // 0x5B.
        output[6] = output[6] or (if (version == 3) 0x30 else 0x50)/* set to version 3 or 5 */
        output[8] = output[8] and 0x3F/* clear variant */
        // The top two bits of byte 8 become 10, so 0xFF becomes 0x3F, then 0xBF.
        output[8] = output[8] or 0x80.toByte()/* set to IETF variant */

        return output.toUUID()
    }

    /**
     * Generates a new `UUID` based on a namespace `UUID` and object as `String`.
     *
     * @param nameSpace The namespace `UUID`
     * @param name      The object as `String`
     * @param version   The version for the generation mode. `MD5` (`3`) or `SHA-1` (`5`)
     * @return The generated `UUID`
     */
    @JvmStatic
    @JvmOverloads
    fun generateUUID(nameSpace: UUID, name: String, version: Int = DEFAULT_VERSION): UUID {
        // Fixed UTF-8 gives the same UUID for a string whatever the platform default charset.
        val nameBytes = name.toByteArray(Charset.forName("UTF-8"))

        return generateUUID(nameSpace, nameBytes, version)
    }
}
