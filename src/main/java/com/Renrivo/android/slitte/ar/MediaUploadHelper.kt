/*
 * Uploads files on a background thread, posting names ending in .jpeg as raw image bodies and all
 * others as multipart video forms, each with a bearer token. A counting request body reports bytes
 * written per file, and uploadMedia adds the bytes of earlier successful files to make overall
 * progress. When the loop ends, onResult gets the URLs of successful uploads and the files still
 * left. A shared flag makes a call made during a running upload return without starting work or
 * calling back.
 */
package com.Renrivo.android.slitte.ar

import com.Renrivo.android.slitte.manager.LoginManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.renrivo.javaLogger.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.internal.closeQuietly
import okio.BufferedSink
import okio.source
import okio.Source

class MediaUploadHelper {

    companion object {
        private val TAG: String = MediaUploadHelper::class.java.name

        private val gson = Gson()
        /**
         * Read on each access, so every request uses the token current at that moment.
         */
        private val webToken: String?
            get() = LoginManager.getInstance().webToken

        /**
         * Only the write timeout is raised, giving slow request bodies one minute.
         */
        private val okHttpClient =
            OkHttpClient.Builder().writeTimeout(1L, TimeUnit.MINUTES).build()

        private const val UPLOAD_IMAGE_URL = "https://img.example/image"
        private const val UPLOAD_VIDEO_URL = "https://video.example/Video"

        /**
         * Set on the caller's thread before the worker starts and cleared on the worker thread.
         */
        private var isUploading = false

        fun uploadMedia(
            files: ArrayList<File>,
            onProgress: (bytes: Long, maxBytes: Long) -> Unit,
            onResult: (mediaResults: ArrayList<String?>, remainingFiles: ArrayList<File>) -> Unit,
        ) {
            // A rejected call never invokes onResult.
            if (isUploading) {
                return
            }

            isUploading = true

            thread {
                val mediaResults = ArrayList<String?>()
                // Starts as a copy of all files, so whatever is not removed on success ends up
                // reported as not uploaded.
                val remainingFiles = ArrayList(files)
                val maxBytes = getSizeInBytes(remainingFiles)

                // Counts only finished files. With files of 3 MB and 1 MB, 500 KB into the second
                // reports 3.5 MB of 4 MB. A failed file adds nothing, so progress then never
                // reaches maxBytes.
                var uploadedBytes = 0L
                files.forEach { file ->
                    try {
                        // Reports the overall progress: bytes of finished files plus bytes of the current one
                        val onFileProgress: (Long) -> Unit =
                            { bytes -> onProgress(uploadedBytes + bytes, maxBytes) }
                        // "photo.JPEG" goes to the image endpoint, while ".jpg" or ".png" files
                        // take the video path.
                        val result: MediaUploadResult? = when {
                            file.name.endsWith(".jpeg", ignoreCase = true) -> uploadImage(
                                file,
                                onFileProgress
                            )
                            else -> uploadVideo(file, onFileProgress)
                        }

                        if (result != null) {
                            remainingFiles.remove(file)
                            mediaResults.add(result.url)
                            uploadedBytes += file.length()
                        }
                    } catch (ex: Exception) {
                        Log.e(TAG, ex, "Unknown exception during upload")
                    }
                }
                // Cleared before the callback, so onResult, which runs on the worker thread, can
                // start another upload.
                isUploading = false
                onResult(mediaResults, remainingFiles)
            }
        }

        fun getSizeInMegaBytes(files: List<File>): Double = convertToMB(getSizeInBytes(files))

        /**
         * An empty list gives 0.
         */
        fun getSizeInBytes(files: List<File>): Long {
            var res = 0L
            if (files.isNotEmpty()) {
                res = files.sumOf { it.length() }
            }
            return res
        }

        private fun uploadImage(
            file: File,
            progressListener: (Long) -> Unit,
        ): MediaUploadResult? {
            // contentType() is null, so the Content-Type comes from the header set below.
            val imageBody = CountingFileRequestBody(file, progressListener)

            val requestBuilder =
                Request.Builder().url(UPLOAD_IMAGE_URL).post(imageBody)
                    .header("Authorization", "Bearer $webToken")
                    .header("Content-Type", "image/*")

            return try {
                val call = okHttpClient.newCall(requestBuilder.build())
                val response = call.execute()
                // Only 200 counts as success, and the URL is built from the "base" and "key"
                // fields.
                if (response.code == 200) {
                    response.body?.string()?.let {
                        val jsonObject = gson.fromJson(it, JsonObject::class.java)
                        val path = jsonObject.get("base").asString
                        val uuid = jsonObject.get("key").asString
                        return ImageResult(path, uuid)
                    }
                }

                // Reached for any other status or a missing body.
                response.close()
                return null
            } catch (e: IOException) {
                Log.d(TAG, e, "Failed to upload image!")
                null
            } catch (e: JsonParseException) {
                Log.e(TAG, e, "Received malformed image result.")
                null
            }
        }

        private fun uploadVideo(
            file: File,
            progressListener: (Long) -> Unit,
        ): MediaUploadResult? {
            val requestBody: RequestBody =
                MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "files", file.name,
                        CountingFileRequestBody(file, progressListener)
                    )
                    .addFormDataPart("disableIntercom", "true")
                    .build()

            val request = Request.Builder().url(UPLOAD_VIDEO_URL)
                .header("Authorization", "Bearer $webToken")
                .addHeader("Content-Type", "multipart/form-data").post(requestBody).build()

            return try {
                val response = okHttpClient.newCall(request).execute()
                // Only 202 counts as success. The body must be a JSON array, and only its first
                // element is used.
                if (response.code == 202) {
                    response.body?.string()?.let {
                        val type = object : TypeToken<ArrayList<MediaUploadResult>>() {}.type
                        val results: ArrayList<MediaUploadResult>? =
                            gson.fromJson(it, type)
                        return results?.get(0)
                    }
                }

                response.close()
                return null
            } catch (e: IOException) {
                Log.d(TAG, "Failed to upload video!")
                null
            } catch (e: JsonParseException) {
                Log.e(TAG, "Received malformed video result(s).")
                null
            }
        }

        /**
         * Divides by 1048576, so 5242880 bytes gives 5.0.
         */
        fun convertToMB(bytes: Long) = bytes.toDouble() / (1024.0 * 1024.0)

        // Streams the file into the request and reports the number of bytes written so far
        private class CountingFileRequestBody(
            private val file: File,
            private val progressListener: (Long) -> Unit,
        ) : RequestBody() {
            override fun contentType(): MediaType? = null

            override fun contentLength(): Long = file.length()

            @Throws(IOException::class)
            override fun writeTo(sink: BufferedSink) {
                var count: Long
                var total: Long = 0
                var source: Source? = null
                try {
                    source = file.source()
                    // Moves up to 2048 bytes per read and flushes each chunk before reporting the
                    // running total. A 5000-byte file reports 2048, 4096, then 5000.
                    while (source.read(sink.buffer, 2048L).also { count = it } != -1L) {
                        total += count
                        sink.flush()
                        progressListener(total)
                    }
                } finally {
                    if (source != null) {
                        source.closeQuietly()
                    }
                }
            }
        }

        /**
         * Joins with a slash, so base "a/b" and key "c" give url "a/b/c".
         */
        data class ImageResult(private val base: String, private val key: String) :
            MediaUploadResult("$base/$key")

        /**
         * Open so ImageResult can extend it, and Gson fills it directly from each element of a
         * video response.
         */
        open class MediaUploadResult(val url: String)
    }
}
