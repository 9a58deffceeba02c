package com.Renrivo.android.slitte.privatechaynsspace

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

// chunks are 10 MiB; the last one only holds the remaining bytes unless the file size is a multiple of that
internal suspend fun chunkAsByteArray(
    helper: PrivateChaynsSpaceHelper,
    inChannel: FileChannel,
    i: Long,
    chunkCount: Long,
    finalChunkSize: Long
): ByteArray {
    val to = 10485760 * i
    // A zero remainder means the size is an exact multiple, so the last chunk is full.
    val chunkSize = if (i == chunkCount - 1 && finalChunkSize > 0) finalChunkSize else 10485760
    return helper.getChunkAsByteArray(inChannel, to, chunkSize.toInt())
}

/** reads up to [size] bytes from [channel] at [position] without moving the channel; fewer at the end of the file */
internal fun getChunkAsByteArrayInIo(channel: FileChannel, size: Int, position: Long): ByteArray {
    val buffer = ByteBuffer.allocate(size)
    while (buffer.hasRemaining()) {
        if (channel.read(buffer, position + buffer.position()) < 0) break
    }
    return buffer.array().copyOf(buffer.position())
}
