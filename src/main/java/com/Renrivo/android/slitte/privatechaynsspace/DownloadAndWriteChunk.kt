/*
 * Downloads one encrypted chunk with a blocking OkHttp call on the IO dispatcher, decrypts the
 * body with the given key and writes the plain bytes into the shared output channel at a fixed
 * offset. It returns false on a non-success status, a missing or empty body, or any exception
 * while reading or decrypting. Exceptions from the final file write are not caught and reach the
 * caller.
 */
package com.Renrivo.android.slitte.privatechaynsspace

import com.renrivo.javaLogger.Log
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call

/** downloads and decrypts a single chunk, de-obfuscates it for encryption version 0 and writes it at the given position */
internal suspend fun downloadAndWriteChunk(
    call: Call,
    symKey: TweetCipherHelper,
    encryptionVersion: Int,
    out: FileChannel,
    position: Long
): Boolean = withContext(Dispatchers.IO) {
    val response = call.execute()
    // The body is never read on this path, so the response is closed here explicitly.
    if (!response.isSuccessful) {
        Log.w(PrivateChaynsSpaceHelper.TAG, "Download file chunk failed (${response.code})")
        response.close()
        return@withContext false
    }

    val bytes = try {
        response.body?.use { responseBody ->
            if (responseBody.contentLength() > 0) {
                val bytes = responseBody.bytes()
                symKey.symmetricDecryption(bytes)
            } else {
                Log.w(PrivateChaynsSpaceHelper.TAG, "Download file chunk returned empty body (${response.code})")
                return@withContext false
            }
        } ?: return@withContext false
    } catch (e: SocketException) {
        return@withContext false
    } catch (e: Exception) {
        Log.w(PrivateChaynsSpaceHelper.TAG, e, "Download file chunk failed (${response.code})")
        return@withContext false
    }

    val chunk = if (encryptionVersion == 0) TweetCipherHelper.removeObfuscationBytes(bytes) else bytes
    // A positional write leaves the channel's own position untouched, so parallel chunks written
    // at different offsets don't interfere.
    out.write(ByteBuffer.wrap(chunk), position)

    true
}
