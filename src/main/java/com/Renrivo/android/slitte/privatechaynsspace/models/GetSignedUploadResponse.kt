package com.Renrivo.android.slitte.privatechaynsspace.models

/** Answer of the upload request: the id of the new file and the signed URL its content is put to. */
data class GetSignedUploadResponse(
    val fileId: String,
    val uploadUrl: String
)
