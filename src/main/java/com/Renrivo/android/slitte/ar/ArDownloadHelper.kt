/*
 * Downloads AR model files and PNG reference images into the app cache under models/, reusing a
 * cached file when its length equals the server's content-length. getModels and getReferenceImages
 * are the entry points. Each runs a download routine that fetches all sizes in parallel with HEAD
 * requests, then fetches the needed files one after another, and sends percentage progress to the
 * activity's wait cursor. The helper is stateless apart from the companion's shared OkHttpClient
 * and lastDownload, the most recent Call, which the cancellation checks read.
 */
package com.Renrivo.android.slitte.ar

import android.content.Context
import com.Renrivo.android.chayns.calls.action.general.OpenARViewCall
import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.util.TextStrings
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.File
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.internal.http2.StreamResetException
import okio.buffer
import okio.sink

class ArDownloadHelper {
    companion object {
        /**
         * Plan for one model: shouldDownload is false when the cached file already matches
         * downloadSize, the HEAD content-length, which is 0 when unknown.
         */
        private data class FileModelDownload(
            val model: OpenARViewCall.Model,
            val file: File,
            var shouldDownload: Boolean = true,
            var downloadSize: Long = 0L,
        )

        /**
         * Same plan as FileModelDownload, but for the PNG that belongs to one model.
         */
        private data class FileReferenceImageDownload(
            val referenceImage: ReferenceImage,
            val file: File,
            var shouldDownload: Boolean = true,
            var downloadSize: Long = 0L,
        )

        /**
         * Holds the PNG URL derived from a model URL in downloadReferenceImages.
         */
        data class ReferenceImage(var referenceImageUrl: String)

        /**
         * Set just before every GET executes and never reset to null, so it may still hold the
         * call from an earlier download run.
         */
        private var lastDownload: Call? = null
        /**
         * True only when a call has been recorded and that call was cancelled.
         */
        private val wasCancelled
            get() = lastDownload?.isCanceled() ?: false
        private val TAG = ArDownloadHelper::class.java.name
        /**
         * Redirects are not followed, so a redirected URL answers with a 3xx; the downloaders
         * reject anything but 200, and a HEAD redirect usually yields size 0.
         */
        private val client = OkHttpClient.Builder().followRedirects(false).build()

        /**
         * Cuts everything from the first dot that is not at index 0, e.g. "scene.v2.glb" becomes
         * "scene" and ".a.b" becomes ".a"; null gives null.
         */
        fun removeFileExtension(filename: String?): String? {
            return filename?.replace("(?<!^)[.].*".toRegex(), "")
        }

        /**
         * Returns the cached or newly downloaded files in input order, skipping failed ones.
         * Returns null if nothing succeeded or if a failed file's call was cancelled. Progress
         * runs on the IO dispatcher.
         */
        private suspend fun downloadModels(
            context: Context,
            models: List<OpenARViewCall.Model>,
            onProgress: (Int) -> Unit,
        ): ArrayList<File>? {
            return withContext(Dispatchers.IO) {

                // Check in parallel which models are already cached and how large the downloads are
                val fileDownloads = models.map { model ->
                    async {
                        // Only the last path segment is used, so two URLs ending in the same name
                        // share one cache file.
                        val fileName = getFileName(model.modelUrl)
                        val path = File(context.cacheDir, "models/")
                        path.mkdirs()
                        val file = File(path, fileName)

                        val downloadSize: Long = getDownloadSize(model.modelUrl)
                        // A missing file or a length mismatch forces a download. If HEAD fails,
                        // the size is 0, so a non-empty cached file is fetched again and an empty
                        // one is kept.
                        val shouldDownload = !file.exists() || file.length() != downloadSize

                        FileModelDownload(model, file, shouldDownload, downloadSize)
                    }
                }.awaitAll()

                // Only files that will be downloaded count toward the progress denominator.
                var totalDownloadSize = fileDownloads.fold(0L, { accumulator, info ->
                    if (!info.shouldDownload) {
                        accumulator
                    } else {
                        accumulator + info.downloadSize
                    }
                })

                var progress = 0.0
                val renamedFiles = ArrayList<File>()

                for (info in fileDownloads) {
                    if (!info.shouldDownload) {
                        renamedFiles.add(info.file)
                        continue
                    }

                    var processedBytes = 0
                    // Each chunk adds half its share of the total. With 1,000,000 bytes, an
                    // 8192-byte chunk adds 100/1e6*8192/2 ≈ 0.41. The stored value is clamped to
                    // 0..99, but the callback gets the unclamped value as an Int. A rollback chunk
                    // from a failed download is negative and lowers the progress.
                    val progressListener = { readBytes: Long, _: Long ->
                        processedBytes += readBytes.toInt()
                        val progressMutable = progress + (100.0 / totalDownloadSize) * readBytes.toInt() / 2
                        progress = progressMutable.coerceIn(0.0..99.0)
                        onProgress(progressMutable.toInt())
                    }
                    val newFile = downloadModel(info.file, info.model.modelUrl, progressListener)
                    // A cancelled call aborts the whole batch, while any other failure only drops
                    // this file.
                    if (newFile == null) {
                        if (lastDownload?.isCanceled() == true) {
                            return@withContext null
                        }
                        // The lambda reads the variable at call time, so removing the failed size
                        // rescales the increments for the remaining files.
                        totalDownloadSize -= info.downloadSize
                    } else {
                        renamedFiles.add(newFile)
                    }
                }

                // An empty result, e.g. from an empty model list or all downloads failing, is
                // reported as null.
                if (renamedFiles.size > 0) {
                    renamedFiles
                } else {
                    null
                }
            }
        }

        /**
         * Mirrors downloadModels for the PNG that sits beside each model. Its progress starts
         * again from 0, and the results follow the order of the models list.
         */
        private suspend fun downloadReferenceImages(
            context: Context,
            models: List<OpenARViewCall.Model>,
            onProgress: (Int) -> Unit,
        ): ArrayList<File>? {
            return withContext(Dispatchers.IO) {

                // The reference image lies next to the model, with the extension replaced by .png
                val referenceImages = models.map {
                    var referenceImageUrlToSet: String = it.modelUrl
                    if (referenceImageUrlToSet.indexOf(".") > 0 ) {
                        referenceImageUrlToSet = referenceImageUrlToSet.substring(0, referenceImageUrlToSet.lastIndexOf("."))
                    }
                    ReferenceImage(referenceImageUrl = referenceImageUrlToSet + ".png")
                }

                val fileDownloads = referenceImages.map { referenceImage ->
                    async {
                        val fileName = getFileName(referenceImage.referenceImageUrl)
                        val path = File(context.cacheDir, "models/")
                        path.mkdirs()
                        val file = File(path, fileName)

                        val downloadSize: Long = getDownloadSize(referenceImage.referenceImageUrl)
                        // Same cache rule as for models: the file is reused when its length equals
                        // the HEAD size.
                        val shouldDownload = !file.exists() || file.length() != downloadSize

                        FileReferenceImageDownload(referenceImage, file, shouldDownload, downloadSize)
                    }
                }.awaitAll()

                var totalDownloadSize = fileDownloads.fold(0L, { accumulator, info ->
                    if (!info.shouldDownload) {
                        accumulator
                    } else {
                        accumulator + info.downloadSize
                    }
                })

                var progress = 0.0
                val renamedFiles = ArrayList<File>()

                for (info in fileDownloads) {

                    if (!info.shouldDownload) {
                        renamedFiles.add(info.file)
                        continue
                    }

                    var processedBytes = 0
                    val progressListener = { readBytes: Long, _: Long ->
                        processedBytes += readBytes.toInt()
                        val progressMutable = progress + (100.0 / totalDownloadSize) * readBytes.toInt() / 2
                        progress = progressMutable.coerceIn(0.0..99.0)
                        onProgress(progressMutable.toInt())
                    }
                    val newFile =
                        downloadReferenceImage(info.file, info.referenceImage.referenceImageUrl, progressListener)
                    if (newFile == null) {
                        if (lastDownload?.isCanceled() == true) {
                            return@withContext null
                        }
                        totalDownloadSize -= info.downloadSize
                    } else {
                        renamedFiles.add(newFile)
                    }
                }

                if (renamedFiles.size > 0) {
                    renamedFiles
                } else {
                    null
                }
            }
        }

        /**
         * Returns the last path segment without the query, e.g. "/a/b/chair.glb?x=1" gives
         * "chair.glb". A malformed URL throws, and the exception leaves the caller's async block.
         */
        private fun getFileName(url: String): String {
            try {
                val url = URL(url)
                val path = url.path
                val filePath = path.substring(path.lastIndexOf('/') + 1)
                return filePath
            } catch (ex: Exception) {
                throw ex
            }
        }

        /**
         * Sends a HEAD request and parses the content-length header. A missing header or an
         * IOException gives 0.
         */
        private suspend fun getDownloadSize(url: String): Long {
            return withContext(Dispatchers.IO) {
                val request = Request.Builder().head().url(url).build()

                try {
                    client.newCall(request).execute().headers["content-length"]?.toLong() ?: 0L
                } catch (exception: IOException) {
                    0L
                }
            }
        }

        /**
         * Streams the GET body over the given file and returns the file if it ends up non-empty,
         * otherwise null. onProgress gets each chunk size and the body length, plus one negative
         * rollback after a non-reset IO error.
         */
        private suspend fun downloadModel(
            file: File,
            url: String,
            onProgress: (readBytes: Long, totalBytes: Long) -> Unit,
        ): File? {
            return withContext(Dispatchers.IO) {

                val request = Request.Builder().get().header("Accept", "model/gltf+json, model/gltf-binary").url(url).build()

                var downloadedBytes = 0L

                try {
                    // Stored before execute so that wasCancelled and the batch loop can check this
                    // exact call.
                    lastDownload = client.newCall(request)

                    val response = lastDownload?.execute()
                    if (response == null || response.code != 200) {
                        Log.v(TAG, "Invalid status code received")
                        return@withContext null
                    }

                    val body = response.body
                    // contentType() is put into a string, so a missing type becomes "null" and is
                    // rejected like any non-glTF type.
                    if (body == null || !"${body.contentType()}".startsWith("model/gltf")) {
                        Log.v(TAG, "Empty or invalid model data received")
                        // A wrong type leaves any existing cached file in place and returns it.
                        return@withContext if (file.exists()) file else null
                    }
                    val totalBytes: Long = body.contentLength()
                    val bufferedSource = body.source()
                    val writer = file.sink().buffer()
                    var readBytes = 0L
                    // Each read moves up to 8192 bytes into the sink's buffer, and emit writes
                    // them to the file. read returns -1 at end of stream.
                    while (bufferedSource.read(writer.buffer, 8192).also { readBytes = it } != -1L) {
                        writer.emit()
                        downloadedBytes += readBytes
                        onProgress(readBytes, totalBytes)
                    }
                    writer.flush()
                    writer.close()
                    bufferedSource.close()

                    Log.v(TAG, "Model downloaded successfully", LogData().add("url", url))
                } catch (exception: IOException) {
                    // The partial file is deleted, so the final check returns null after any IO
                    // error.
                    if (file.exists()) {
                        file.delete()
                    }

                    // A stream reset is treated as a cancellation and returns at once, without the
                    // progress rollback.
                    when (exception) {
                        is StreamResetException -> {
                            Log.v(TAG, "Download was canceled.", LogData().add("url", url))
                            return@withContext null
                        }
                        else -> Log.w(TAG, exception, "Error while downloading model", LogData().add("url", url))
                    }

                    // Subtracts this file's bytes from the caller's progress, because the whole
                    // file failed.
                    onProgress(-downloadedBytes, -1L)
                }
                // Reached after success or after a logged error. A zero-length result also counts
                // as a failure.
                return@withContext if (file.exists() && file.length() > 0) file else null
            }
        }

        /**
         * Same flow as downloadModel, but it accepts only image/png and keeps an existing file
         * when the type is wrong.
         */
        private suspend fun downloadReferenceImage(
            file: File,
            url: String,
            onProgress: (readBytes: Long, totalBytes: Long) -> Unit,
        ): File? {
            return withContext(Dispatchers.IO) {

                val request = Request.Builder().get().header("Accept", "image/png").url(url).build()

                var downloadedBytes = 0L

                try {
                    lastDownload = client.newCall(request)

                    val response = lastDownload?.execute()
                    if (response == null || response.code != 200) {
                        Log.v(TAG, "Invalid status code received")
                        return@withContext null
                    }

                    val body = response.body
                    if (body == null || !"${body.contentType()}".startsWith("image/png")) {
                        Log.v(TAG, "Empty or invalid model data received")
                        return@withContext if (file.exists()) file else null
                    }
                    val totalBytes: Long = body.contentLength()
                    val bufferedSource = body.source()
                    val writer = file.sink().buffer()
                    var readBytes = 0L
                    while (bufferedSource.read(writer.buffer, 8192).also { readBytes = it } != -1L) {
                        writer.emit()
                        downloadedBytes += readBytes
                        onProgress(readBytes, totalBytes)
                    }
                    writer.flush()
                    writer.close()
                    bufferedSource.close()

                    Log.v(TAG, "Model downloaded successfully", LogData().add("url", url))
                } catch (exception: IOException) {
                    if (file.exists()) {
                        file.delete()
                    }

                    when (exception) {
                        is StreamResetException -> {
                            Log.v(TAG, "Download was canceled.", LogData().add("url", url))
                            return@withContext null
                        }
                        else -> Log.w(TAG, exception, "Error while downloading model", LogData().add("url", url))
                    }

                    onProgress(-downloadedBytes, -1L)
                }
                return@withContext if (file.exists() && file.length() > 0) file else null
            }
        }

        /**
         * Downloads the models and shows "N%" on the activity's wait cursor while they load. The
         * percentage is set from the IO thread that reads the stream.
         */
        suspend fun getModels(
            activity: BaseFragmentActivity,
            models: List<OpenARViewCall.Model>,
        ): ArrayList<File>? {

            val modelFiles = downloadModels(
                activity,
                models,
            ) { progress ->
                activity.showWaitCursor(text = "$progress%")
            }

            // Waits 200 ms before hiding the cursor, so the last percentage stays visible that
            // long.
            delay(200)

            activity.hideWaitCursor()
            // No dialog appears when the last recorded call was cancelled, even if that call
            // belongs to an earlier run.
            if (modelFiles == null && !wasCancelled) {
                Log.e(TAG, "Could not download any models", LogData().add("models", models))
                NativeDialog.Builder(activity).setMessage(TextStrings.UnityPlayer.Dialog.downloadError).addButton(TextStrings.General.ok) {}.build().show()
            }

            return modelFiles
        }

        /**
         * Same flow as getModels for the PNG reference images, including the shared cancellation
         * check and the same error dialog.
         */
        suspend fun getReferenceImages(
            activity: BaseFragmentActivity,
            models: List<OpenARViewCall.Model>,
        ): ArrayList<File>? {

            val referenceImageFiles = downloadReferenceImages(
                activity,
                models,
            ) { progress ->
                activity.showWaitCursor(text = "$progress%")
            }

            delay(200)

            activity.hideWaitCursor()
            if (referenceImageFiles == null && !wasCancelled) {
                Log.e(TAG, "Could not download any models", LogData().add("models", models))
                NativeDialog.Builder(activity).setMessage(TextStrings.UnityPlayer.Dialog.downloadError).addButton(TextStrings.General.ok) {}.build().show()
            }

            return referenceImageFiles
        }
    }

}
