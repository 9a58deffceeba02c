/*
 * Describes an upload-URL request and turns it into a JSON body. getModel fills the fields from a
 * local file and the caller's encoded key and preview. toRequestBody serializes the whole object
 * with Gson, so the property names become the JSON keys.
 */
package com.Renrivo.android.slitte.privatechaynsspace.models

import android.webkit.MimeTypeMap
import com.Renrivo.android.helpers.extensionToMimeType
import com.google.gson.Gson
import java.io.File
import java.util.ArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

data class GetSignedUploadUrlRequest(
    val size: Long,
    val owner: User,
    val metadata: ArrayList<ChaynsSpaceMetadata>,
    val users: ArrayList<UserWithKey>,
    val encryptionVersion: Int = 1
) {
    /** the request as JSON body */
    fun toRequestBody(): RequestBody = Gson().toJson(this).toRequestBody("application/json".toMediaType())

    companion object {
        /**
         * Builds the request for [file]: name, content type and path as plain metadata, the
         * encrypted preview as encrypted metadata, and the sealed file key for every user.
         * The key and preview are Base64 bytes.
         */
        fun getModel(
            ownerPersonId: String,
            file: File,
            path: List<String>,
            encryptedFileKey: ByteArray,
            previewThumbnail: ByteArray?,
            users: ArrayList<User>
        ): GetSignedUploadUrlRequest {
            // The content type tries the app helper first, then the platform map for the
            // extension, and otherwise falls back to application/octet-stream, so it is never
            // null.
            val contentType = file.extension.extensionToMimeType()
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
                ?: "application/octet-stream"
            val metadata = arrayListOf(
                ChaynsSpaceMetadata("fileName", file.name, false),
                ChaynsSpaceMetadata("contentType", contentType, false)
            )
            // Segments are joined with "/", so ["docs","2"] gives "docs/2"; an empty path adds no
            // entry.
            if (path.isNotEmpty()) metadata.add(ChaynsSpaceMetadata("path", path.joinToString("/"), false))
            previewThumbnail?.let { metadata.add(ChaynsSpaceMetadata("previewThumbnail", it.toString(Charsets.UTF_8), true)) }
            // The key is decoded once and reused, so every user entry carries the same key string.
            val key = encryptedFileKey.toString(Charsets.UTF_8)
            // Size is the file's current length on disk, and encryptionVersion stays at its
            // default of 1.
            return GetSignedUploadUrlRequest(
                size = file.length(),
                owner = User(ownerPersonId),
                metadata = metadata,
                users = users.mapTo(ArrayList()) { UserWithKey(it.personId, key) }
            )
        }
    }
}
