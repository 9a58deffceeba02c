/*
 * Saves a bitmap as a JPEG in the device's Pictures/Screenshots folder after a permission answer,
 * then reports the result as a status code through saveStatusCallback. On Android Q and later it
 * inserts a MediaStore image row with a relative path and writes through the content resolver. On
 * older versions it creates the folder under external storage and writes a file directly. The
 * stream is flushed and closed in a finally block, and a failure there also reports the save as
 * failed.
 */
package com.Renrivo.android.slitte.web.call

import android.graphics.Bitmap
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.Renrivo.android.chayns.calls.action.general.ScreenshotCall
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.javaLogger.Log
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Being a function of Boolean lets an instance serve directly as a permission-result handler; name
 * becomes the display name, or the file name plus ".jpg" on older versions.
 */
internal class SaveBitmapInGalleryCallback(
    private val saveStatusCallback: (Int) -> Unit,
    private val name: String,
    private val bitmap: Bitmap
) : (Boolean) -> Unit {
    override fun invoke(grantStatus: Boolean) { when(grantStatus) {
        true -> {
            var outputStream: OutputStream? = null
            // Becomes true only when compress succeeds, so any exception before or during writing
            // leaves it false and reports STATUS_FAILED.
            var outcome = false

            try {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                    val resolver = SlitteApp.appContext!!.contentResolver
                    val imageContentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/" + Environment.DIRECTORY_SCREENSHOTS
                        )
                    }

                    val imageUri: Uri? = resolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageContentValues
                    )

                    // Returning here still runs the finally block, which does nothing with a null
                    // stream, and skips the status call at the end, so the callback fires only
                    // once.
                    if (imageUri == null) {
                        Log.w(ChaynsUIActionFactory.TAG, "saveBitmapInGallery failed, imageUri is null")
                        saveStatusCallback(ScreenshotCall.Result.STATUS_FAILED)
                        return
                    }
                    outputStream = resolver.openOutputStream(imageUri)
                } else {
                    val path: String = Environment.getExternalStorageDirectory()
                        .toString() + "/Pictures/Screenshots"
                    val dir = File(path)
                    if (!dir.exists()) {
                        val dirsCreated = dir.mkdirs()
                        if (!dirsCreated) {
                            saveStatusCallback(ScreenshotCall.Result.STATUS_FAILED)
                            return
                        }
                    }

                    val file = File(path, "$name.jpg")
                    outputStream = FileOutputStream(file)
                }
                // Quality 100 is the highest JPEG quality setting, and compress returns false when
                // the bitmap could not be written to the stream.
                outcome = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                if(!outcome)
                    Log.w(ChaynsUIActionFactory.TAG, "saveBitmapInGallery failed, bitmap.compress failed")
            } catch(e: Exception) {
                e.printStackTrace()
            } finally {
                // The nested try makes close run even when flush throws, and a failure in either
                // one turns an already successful compress into STATUS_FAILED.
                try {
                    try {
                        outputStream?.flush()
                    } finally {
                        outputStream?.close()
                    }
                } catch (e: Exception) {
                    Log.w(ChaynsUIActionFactory.TAG, "saveBitmapInGallery, flush stream failed")
                    outcome = false
                }
            }

            outcome.let {
                when(outcome) {
                    true -> saveStatusCallback(ScreenshotCall.Result.STATUS_OK)
                    false -> saveStatusCallback(ScreenshotCall.Result.STATUS_FAILED)
                }
            }
        }
        // A denied permission skips all writing and reports STATUS_NO_PERMISSION.
        false -> saveStatusCallback(ScreenshotCall.Result.STATUS_NO_PERMISSION)
    } }
}
