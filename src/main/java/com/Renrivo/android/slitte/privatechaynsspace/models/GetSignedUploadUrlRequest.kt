package com.Renrivo.android.slitte.privatechaynsspace.models

import java.util.ArrayList

/**
 * Upload URL request; encryptionVersion is 1 unless the caller passes another.
 */
data class GetSignedUploadUrlRequest(
    val size: Long,
    val owner: User,
    val metadata: ArrayList<ChaynsSpaceMetadata>,
    val users: ArrayList<UserWithKey>,
    val encryptionVersion: Int = 1
) {
    companion object {
    }
}
