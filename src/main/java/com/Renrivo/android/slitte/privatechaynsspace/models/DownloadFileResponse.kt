/*
 * Download details: URL, encrypted symmetric key, metadata, encryption version and byte size.
 */
package com.Renrivo.android.slitte.privatechaynsspace.models

import java.util.ArrayList

data class DownloadFileResponse(
    val downloadUrl: String,
    val encryptedSymmetricKey: String,
    val metadata: ArrayList<ChaynsSpaceMetadata>,
    val encryptionVersion: Int,
    val size: Long
)
