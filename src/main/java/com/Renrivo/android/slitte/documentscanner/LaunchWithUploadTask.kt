package com.Renrivo.android.slitte.documentscanner

import android.util.Base64
import com.Renrivo.android.chayns.calls.action.general.ScanDocumentCall
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.privatechaynsspace.PrivateChaynsSpaceHelper
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports the scanned document: as base64 by default, or as image service v2 url when the
 * direct export asks for it. The result (empty on failure) goes to the callback. With
 * uploadToPrivateChaynsSpace the document is first kept in the private chayns space.
 */
internal class LaunchWithUploadTask(
    private val image: File,
    private val uploadToPrivateChaynsSpace: Boolean,
    private val activity: BaseFragmentActivity,
    private val directExport: ScanDocumentCall.DirectExport?,
    private val callback: ((String) -> Unit)?
) {

    suspend fun launch() {
        if (uploadToPrivateChaynsSpace) uploadToPrivateChaynsSpace()
        if (callback == null) return

        val result = if (directExport?.type == ScanDocumentCall.ExportTypes.IMAGE_SERVICE_V2) {
            activity.showWaitCursor(progress = 0)
            withContext(Dispatchers.IO) {
                try {
                    ImageServiceV2HelperUpload(image, true, activity).upload()
                } catch (e: Exception) {
                    Log.e(ImageServiceV2Helper.TAG, e, "Upload of scanned document failed")
                    null
                }
            }
        } else {
            withContext(Dispatchers.IO) {
                Base64.encodeToString(image.readBytes(), Base64.NO_WRAP)
            }
        }
        callback.invoke(result ?: "")
    }

    /** Keeps the scanned document in the logged-in person's private chayns space. */
    private suspend fun uploadToPrivateChaynsSpace() {
        val token = LoginManager.getInstance().currentToken
        val personId = LoginManager.getInstance().currentPersonId
        if (token == null || personId == null) {
            Log.w(DocumentScannerActivity.TAG, "Scanned document not kept in the private chayns space: not logged in")
            return
        }
        val (status, file) = PrivateChaynsSpaceHelper(activity, token, personId).uploadFile(image, true)
        Log.v(DocumentScannerActivity.TAG, "Scanned document uploaded to the private chayns space", LogData().add("status", status).add("fileId", file?.fileId))
    }
}
