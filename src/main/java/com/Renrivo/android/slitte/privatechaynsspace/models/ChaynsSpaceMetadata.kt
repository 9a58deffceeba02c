/*
 * A key-value metadata entry marked as either plain or encrypted.
 */
package com.Renrivo.android.slitte.privatechaynsspace.models

data class ChaynsSpaceMetadata(
    val key: String,
    val value: String,
    val isEncrypted: Boolean
)
