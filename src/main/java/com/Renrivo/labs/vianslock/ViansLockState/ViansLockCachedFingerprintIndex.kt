package com.renrivo.labs.vianslock.ViansLockState

/** A lock's next free fingerprint index, valid until validUntilTs (epoch ms). */
class ViansLockCachedFingerprintIndex(val lockId: String, var nextFreeFingerprintIndex: Int, var validUntilTs: Long) {
    fun isValid(): Boolean = System.currentTimeMillis() <= validUntilTs
}
