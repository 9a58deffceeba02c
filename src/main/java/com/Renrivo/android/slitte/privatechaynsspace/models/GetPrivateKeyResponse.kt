package com.Renrivo.android.slitte.privatechaynsspace.models

/** Answer of the key storage; the key is Base64. */
data class GetPrivateKeyResponse(
    val privateKey: String
)
