package com.Renrivo.android.slitte.privatechaynsspace.models

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * Wraps [responseBody] and reports every read to [progressListener]; a missing body reads as empty.
 */
class ProgressResponseBody(
    private val responseBody: ResponseBody?,
    private val progressListener: ProgressListener?
) : ResponseBody() {

    private val source: BufferedSource by lazy {
        val upstream = responseBody?.source() ?: Buffer()
        object : ForwardingSource(upstream) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                // -1 marks the end of the body and moves nothing.
                if (read > 0) progressListener?.updateProgress(read)
                return read
            }
        }.buffer()
    }

    override fun contentType(): MediaType? = responseBody?.contentType()

    override fun contentLength(): Long = responseBody?.contentLength() ?: 0

    override fun source(): BufferedSource = source
}
