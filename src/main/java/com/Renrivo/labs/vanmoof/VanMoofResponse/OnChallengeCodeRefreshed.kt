package com.renrivo.labs.vanmoof.VanMoofResponse

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException

/**
 * Called once the challenge code was read again (or the cached one is used).
 */
interface OnChallengeCodeRefreshed {
    @Throws(DeviceException::class)
    fun onCodeRefreshed(challengeCode: ByteArray?)
}
