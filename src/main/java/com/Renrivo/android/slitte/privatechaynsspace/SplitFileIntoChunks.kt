/*
 * Reads a whole file into an ordered list of chunk arrays; each chunk is read concurrently with
 * async, and awaitAll keeps file order.
 */
package com.Renrivo.android.slitte.privatechaynsspace

import java.io.File
import java.io.FileInputStream
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

@Suppress("BlockingMethodInNonBlockingContext")
internal suspend fun splitFileIntoChunks(
    file: File,
    helper: PrivateChaynsSpaceHelper
): List<ByteArray> = withContext(Dispatchers.IO) {
    FileInputStream(file).use { fileInputStream ->
        val channel = fileInputStream.channel
        val size = channel.size()
        // For example, 26214400 bytes gives 3 chunks with a 5242880-byte last chunk; an empty file
        // gives an empty list.
        val chunkCount = ceil(size.toDouble() / 10485760.0).toLong()
        val remainder = size % 10485760

        return@use (0 until chunkCount).map { i ->
            async { chunkAsByteArray(helper, channel, i, chunkCount, remainder) }
        }.awaitAll()
    }
}
