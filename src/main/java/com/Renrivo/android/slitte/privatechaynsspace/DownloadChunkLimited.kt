/*
 * Caps how many chunk downloads run at once with a shared blocking Semaphore and writes chunk i at
 * offset i × 10 MiB; for example, i = 3 lands at 31457280. The cancellation flag is read through
 * its delegate before starting, and again after a failure, so errors raised during cancellation
 * surface as CancellationException.
 */
package com.Renrivo.android.slitte.privatechaynsspace

import com.Renrivo.android.slitte.privatechaynsspace.models.DownloadFileResponse
import java.nio.channels.FileChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.Semaphore
import kotlin.properties.ReadWriteProperty
import okhttp3.Call

internal suspend fun downloadChunkLimited(
    semaphore: Semaphore,
    call: Call,
    symKey: TweetCipherHelper,
    downloadData: DownloadFileResponse,
    out: FileChannel,
    i: Int,
    cancelled: ReadWriteProperty<Any?, Boolean>
): Boolean {
    val isCancelled by cancelled
    if (isCancelled) throw CancellationException("request has been canceled")
    try {
        semaphore.acquire()
        return downloadAndWriteChunk(
            call = call,
            symKey = symKey,
            encryptionVersion = downloadData.encryptionVersion,
            out = out,
            position = i * 10485760L
        )
    } catch (exception: Exception) {
        if (isCancelled) throw CancellationException("request has been canceled")
        else throw exception
    } finally {
        semaphore.release()
    }
}
