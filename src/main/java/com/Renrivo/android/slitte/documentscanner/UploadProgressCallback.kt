package com.Renrivo.android.slitte.documentscanner

import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.documentscanner.ImageServiceV2Helper.Companion.activeUpload

/**
 * Shows the written bytes of an upload as wait cursor progress; cancelling the cursor cancels
 * the upload.
 */
internal class UploadProgressCallback(
    private val showUploadProgress: Boolean,
    private val contentLength: Long,
    private val activity: BaseFragmentActivity,
) : (Long) -> Unit {

    private var lastProgress = -1

    override fun invoke(written: Long) {
        if (!showUploadProgress || contentLength <= 0) return
        val progress = (written * 100 / contentLength).toInt().coerceIn(0, 100)
        // Only whole percent steps update the cursor.
        if (progress == lastProgress) return
        lastProgress = progress
        activity.showWaitCursor(progress = progress, onCancel = { activeUpload?.cancel() })
    }
}
