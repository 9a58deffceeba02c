package com.Renrivo.android.slitte.privatechaynsspace.models

/**
 * A reader of an uploaded file with the file key sealed for it (Base64).
 */
data class UserWithKey(
    val personId: String,
    val encryptedSymmetricKey: String
)
