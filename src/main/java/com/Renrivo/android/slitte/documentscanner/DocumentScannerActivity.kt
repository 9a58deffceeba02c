package com.Renrivo.android.slitte.documentscanner

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.Renrivo.android.chayns.calls.action.general.ScanDocumentCall
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.renrivo.javaLogger.Log
import java.io.File

/**
 * Takes a photo of a document with the device camera app and hands the file (or null when
 * cancelled) to the handler given at launch.
 */
class DocumentScannerActivity : AppCompatActivity() {

    private lateinit var imageFile: File

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val image = if (taken && imageFile.length() > 0) imageFile else null
        // The handler is taken once, so a recreated activity does not report twice.
        val handler = pendingHandler
        pendingHandler = null
        handler?.invoke(image)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageFile = File(File(cacheDir, DIRECTORY).apply { mkdirs() }, FILE_NAME)
        if (savedInstanceState != null) return

        val uri: Uri = FileProvider.getUriForFile(this, AUTHORITY, imageFile)
        try {
            takePicture.launch(uri)
        } catch (e: Exception) {
            Log.e(TAG, e, "No camera app to scan the document")
            val handler = pendingHandler
            pendingHandler = null
            handler?.invoke(null)
            finish()
        }
    }

    companion object {
        const val TAG = "DocumentScannerActivity"

        private const val AUTHORITY = "com.Renrivo.android.slitte.provider"
        private const val DIRECTORY = "documentscanner"
        private const val FILE_NAME = "document.jpg"

        // Receives the scanned file of the running scan
        private var pendingHandler: ((File?) -> Unit)? = null

        /**
         * Starts the scanner; [handler] gets the photo file or null.
         */
        fun launch(activity: BaseFragmentActivity, handler: (File?) -> Unit) {
            pendingHandler = handler
            activity.startActivity(Intent(activity, DocumentScannerActivity::class.java))
        }

        /**
         * Scans a document and uploads it (see [LaunchWithUploadCallback]); [callback] gets the
         * result string, empty when nothing was scanned.
         */
        fun launchWithUpload(
            activity: BaseFragmentActivity,
            uploadToPrivateChaynsSpace: Boolean,
            directExport: ScanDocumentCall.DirectExport?,
            callback: ((String) -> Unit)?
        ) {
            launch(activity, LaunchWithUploadCallback(callback, uploadToPrivateChaynsSpace, activity, directExport))
        }
    }
}
