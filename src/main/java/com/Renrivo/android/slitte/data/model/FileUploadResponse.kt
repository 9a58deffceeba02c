package com.Renrivo.android.slitte.data.model

import okhttp3.Response

/**
 * The upload server's answer to a file upload: the HTTP status and the body text. The body is
 * read here, so the response is consumed.
 */
class FileUploadResponse(response: Response) {
    val code: Int = response.code
    val body: String? = response.body?.string()
}
