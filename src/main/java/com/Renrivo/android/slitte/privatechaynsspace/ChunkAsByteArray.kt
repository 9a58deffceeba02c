package com.Renrivo.android.slitte.privatechaynsspace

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
