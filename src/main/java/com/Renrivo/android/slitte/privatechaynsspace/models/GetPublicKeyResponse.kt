package com.Renrivo.android.slitte.privatechaynsspace.models

/** Answer of the public key request; the key is Base64. */
data class GetPublicKeyResponse(
    val publicKey: String
)
