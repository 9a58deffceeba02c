package com.renrivo.utilities.helper.crypto

import java.security.SecureRandom

object Random {
    private val secureRandom = SecureRandom()

    /**
     * size random bytes.
     */
    @JvmStatic
    fun generateRandom(size: Int): ByteArray {
        val bytes = ByteArray(size)
        secureRandom.nextBytes(bytes)
        return bytes
    }
}
