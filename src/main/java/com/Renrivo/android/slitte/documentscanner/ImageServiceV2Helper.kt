package com.Renrivo.android.slitte.documentscanner

import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Source
import okio.source

/**
 * Shared state of the image service v2 upload
 */
internal class ImageServiceV2Helper {

    companion object {
        const val TAG = "ImageServiceV2Helper"

        // The running upload call; cancelling the wait cursor cancels it.
        @Volatile
        var activeUpload: Call? = null

        // Streams the file into the request and reports the number of bytes written so far
        class CountingFileRequestBody(
            private val file: File,
            private val progressListener: (Long) -> Unit,
        ) : RequestBody() {
            override fun contentType(): MediaType? = null

            override fun contentLength(): Long = file.length()

            @Throws(IOException::class)
            override fun writeTo(sink: BufferedSink) {
                var count: Long
                var total: Long = 0
                file.source().use { source: Source ->
                    while (source.read(sink.buffer, 2048L).also { count = it } != -1L) {
                        total += count
                        sink.flush()
                        progressListener(total)
                    }
                }
            }
        }
    }
}
