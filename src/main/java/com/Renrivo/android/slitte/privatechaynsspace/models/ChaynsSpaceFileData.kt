package com.Renrivo.android.slitte.privatechaynsspace.models

/**
 * An uploaded file; size is the encrypted size that was sent.
 */
data class ChaynsSpaceFileData(
    val fileId: String,
    val mimeType: String?,
    val fileName: String,
    val size: Long
)
