package com.Renrivo.android.slitte.privatechaynsspace.models

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Request body of [content] that reports every written segment to [progressListener].
 * An empty or unparsable [contentType] gives a body without media type.
 */
class ProgressRequestBody(
    private val content: ByteArray,
    private val contentType: String,
    private val progressListener: ProgressListener?
) : RequestBody() {

    override fun contentType(): MediaType? = contentType.toMediaTypeOrNull()

    override fun contentLength(): Long = content.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        var offset = 0
        while (offset < content.size) {
            val count = minOf(SEGMENT_SIZE, content.size - offset)
            sink.write(content, offset, count)
            sink.flush()
            offset += count
            progressListener?.updateProgress(count.toLong())
        }
    }

    companion object {
        private const val SEGMENT_SIZE = 8192
    }
}
