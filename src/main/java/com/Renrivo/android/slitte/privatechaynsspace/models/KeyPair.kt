package com.Renrivo.android.slitte.privatechaynsspace.models

/**
 * The user's key pair: the private key from the key storage and the public key from chayns space.
 */
class KeyPair(
    val privateKey: ByteArray,
    val publicKey: ByteArray
)
