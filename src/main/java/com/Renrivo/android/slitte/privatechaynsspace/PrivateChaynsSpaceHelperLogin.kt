package com.Renrivo.android.slitte.privatechaynsspace

/** the user's private key from the key storage */
internal suspend fun loginKeyGeneration(helper: PrivateChaynsSpaceHelper): ByteArray =
    helper.chaynsSpaceRequest.getPrivateKey(helper.model)

/** the user's public key as chayns space has it stored */
internal suspend fun loginDatabaseKey(helper: PrivateChaynsSpaceHelper): ByteArray =
    helper.chaynsSpaceRequest.getPublicKey(helper.model)
