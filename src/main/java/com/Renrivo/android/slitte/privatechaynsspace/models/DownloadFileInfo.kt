package com.Renrivo.android.slitte.privatechaynsspace.models

/**
 * Name (without extension), extension and mime type of a downloaded file, read from its metadata.
 */
data class DownloadFileInfo(
    val fileName: String,
    val fileExtension: String,
    val mimeType: String
)
