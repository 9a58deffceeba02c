package com.Renrivo.android.slitte.events

import com.Renrivo.android.slitte.data.model.FileUploadResponse

/**
 * Ends a file upload. Without a response the upload failed or was cancelled.
 */
class OnFileUploadResultEvent @JvmOverloads constructor(val response: FileUploadResponse? = null) {
    val isSuccess: Boolean
        get() = response != null
}
