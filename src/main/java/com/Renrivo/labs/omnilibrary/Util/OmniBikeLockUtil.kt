package com.renrivo.labs.omnilibrary.Util

/**
 * The bike lock's session: the random byte its commands are mixed with, fresh for each connection.
 */
object OmniBikeLockUtil {
    private var randomNumber: Byte? = null

    @JvmStatic
    fun getRandomNumber(): Byte = randomNumber ?: (1..255).random().toByte().also { randomNumber = it }

    @JvmStatic
    fun resetRandomNumber() {
        randomNumber = null
    }
}
