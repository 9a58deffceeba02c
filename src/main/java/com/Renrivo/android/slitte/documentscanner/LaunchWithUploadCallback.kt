/*
 * Receives the file from the document scanner and reports an empty string when there is none;
 * otherwise it starts LaunchWithUploadTask on the main dispatcher, passing along the upload flags
 * and the callback.
 */
package com.Renrivo.android.slitte.documentscanner

import com.Renrivo.android.chayns.calls.action.general.ScanDocumentCall
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.renrivo.javaLogger.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives the scanned document and starts its upload
 */
internal class LaunchWithUploadCallback(
    private val callback: ((String) -> Unit)?,
    private val uploadToPrivateChaynsSpace: Boolean,
    private val activity: BaseFragmentActivity,
    private val directExport: ScanDocumentCall.DirectExport?
) : Function1<File?, Unit> {

    override fun invoke(image: File?) {
        if (image?.exists() != true) {
            Log.v(DocumentScannerActivity.TAG, "No document scanned.")
            // A null file and a missing file are treated alike: the callback gets an empty string
            // and no upload starts.
            callback?.invoke("")
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            LaunchWithUploadTask(image,uploadToPrivateChaynsSpace,activity,directExport, callback).launch()
        }
    }
}
