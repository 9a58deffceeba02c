/*
 * Downloads one file from the private chayns space into the app cache, decrypting it chunk by
 * chunk, and reports a status together with the resulting file. invoke wraps download, turns each
 * exception type into a StatusTypes value, deletes any partly written cache file and hides the
 * wait cursor on every path. download fetches the signed download headers, logs in to get the
 * private key and unseals the symmetric file key. It then either reuses a matching cached file or
 * creates a new one and fetches its chunks in parallel. A cancelled flag, set from the progress
 * handler, cancels all HTTP calls and chunk coroutines; when cacheOnly is false the finished file
 * is also copied to the download directory.
 */
package com.Renrivo.android.slitte.privatechaynsspace

import com.Renrivo.android.slitte.privatechaynsspace.PrivateChaynsSpaceHelper.StatusTypes
import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceException
import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceInvalidDataException
import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceRequestException
import com.Renrivo.android.slitte.privatechaynsspace.models.WaitCursorProgressHandler
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Semaphore
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import okhttp3.Call

internal class DownloadFileCoroutine(
    private val helper: PrivateChaynsSpaceHelper,
    private val fileId: String,
    private val cacheOnly: Boolean,
    private val showDownloadProgress: Boolean,
) {

    // set once the cache file has been created; deleted again if the download fails
    private var file: File? = null

    /**
     * Failures are caught here rather than propagated, so callers only ever see a status; the
     * finally block also runs on success.
     */
    suspend operator fun invoke(scope: CoroutineScope): Pair<StatusTypes, File?> {
        return try {
            download(scope)
        } catch (ex: Exception) {
            val logData = LogData().add(
                "fileId", fileId
            )
            // file is still null if the failure happened before download created its cache file,
            // so nothing is deleted then.
            file?.delete()
            when (ex) {
                is ChaynsSpaceException -> when (ex) {
                    is ChaynsSpaceRequestException -> {
                        // Request errors are logged as warnings without the fileId data, unlike
                        // the other branches.
                        Log.w(PrivateChaynsSpaceHelper.TAG, ex.message ?: "error during request")
                        Pair(StatusTypes.ERROR, null)
                    }
                    is ChaynsSpaceInvalidDataException -> {
                        Log.e(PrivateChaynsSpaceHelper.TAG, ex, ex.message ?: "invalid data for upload", logData)
                        Pair(StatusTypes.INVALID_DATA, null)
                    }
                    else -> {
                        Log.e(PrivateChaynsSpaceHelper.TAG, ex, ex.message ?: "chaynsSpaceException", logData)
                        Pair(StatusTypes.ERROR, null)
                    }
                }
                is CancellationException -> {
                    // Cancellation is logged only at verbose level and reported as CANCELLED, not
                    // ERROR.
                    Log.v(PrivateChaynsSpaceHelper.TAG, ex)
                    Pair(StatusTypes.CANCELLED, null)
                }
                else -> {
                    Log.e(PrivateChaynsSpaceHelper.TAG, ex, "unexpected error in download file", logData)
                    Pair(StatusTypes.ERROR, null)
                }
            }
        } finally {
            helper.delayedHideWaitCursor(showDownloadProgress)
        }
    }

    private suspend fun download(scope: CoroutineScope): Pair<StatusTypes, File?> {
        val progressHandler = WaitCursorProgressHandler(helper.context)
        val downloadHeaders = helper.chaynsSpaceRequest.getSignedDownloadUrl(fileId)
            .also { progressHandler.setTotalProgress(it.size) }
        val keyPair = helper.login()
        val decrypter = TweetCipherHelper(
            privateKey = keyPair.privateKey
        )
        // The key arrives as Base64 text, is decoded and opened with the private key from login,
        // then stored on the decrypter so the chunk downloads can use it.
        val symmetricKey =
            decrypter.sealedDecryption(downloadHeaders.encryptedSymmetricKey.toByteArray().fromBase64())
        decrypter.fileKey = symmetricKey
        val fileData = helper.getFileData(downloadHeaders, decrypter)
        var version = 0
        var file = cacheFile("${fileData.fileName}.${fileData.fileExtension}")
        // a cached file with a different size belongs to another download, so pick the next free name
        while (file.exists() && downloadHeaders.size != file.length()) {
            version++
            file = cacheFile("${fileData.fileName}-$version.${fileData.fileExtension}")
        }

        // An existing non-empty file of the expected size counts as already downloaded; progress
        // jumps to full and nothing is fetched.
        if (file.exists() && file.length() > 0) {
            if (!cacheOnly) {
                if (helper.writeToDownloadDir(file, file.name, fileData.mimeType)) {
                    file.deleteOnExit()
                }
            }
            progressHandler.updateProgress(downloadHeaders.size)

            return Pair(StatusTypes.SUCCESS, file)
        }

        file.createNewFile()
        // Set only now, so invoke never deletes a cache file that existed before this download.
        this.file = file

        val downloadClients = mutableListOf<Call>()
        val downloads = mutableListOf<Deferred<Boolean>>()
        val fileChannel = FileOutputStream(file).channel
        try {
            fileChannel.truncate(downloadHeaders.size)

            // Each assignment fires the observer, but only true acts: every HTTP call is cancelled
            // under the list's lock, then every chunk coroutine. If this happens before downloads
            // is filled, only the calls are cancelled.
            val cancelledProperty = Delegates.observable(false) { _, _, newValue ->
                if (newValue) {
                    synchronized(downloadClients) {
                        downloadClients.forEach { call -> call.cancel() }
                    }
                    downloads.forEach { download -> download.cancel() }
                }
            }
            var cancelled by cancelledProperty

            progressHandler.setCancel { cancelled = true }
            helper.chaynsSpaceRequest.initProgressListenerForDownloadClient(progressHandler)

            downloadClients.addAll(helper.getDownloadChunkCalls(downloadHeaders))
            // All chunk coroutines share this semaphore of six permits through
            // downloadChunkLimited.
            val downloadSemaphore = Semaphore(6)
            val chunkDownloads = downloadClients.mapIndexed { index, call ->
                scope.async {
                    downloadChunkLimited(
                        downloadSemaphore, call,
                        decrypter, downloadHeaders, fileChannel, index, cancelledProperty
                    )
                }.also {
                    // One chunk failing or being cancelled cancels every other HTTP call, so the
                    // whole download stops.
                    it.invokeOnCompletion { cause ->
                        if (cause != null) {
                            synchronized(downloadClients) {
                                downloadClients.forEach { client -> client.cancel() }
                            }
                        }
                    }
                }
            }
            downloads.addAll(chunkDownloads)

            // awaitAll throws if any chunk fails, which reaches invoke's catch; otherwise there is
            // one Boolean per chunk.
            val result = downloads.awaitAll()

            // Checked before the results, so a user cancel yields CANCELLED even if every chunk
            // returned.
            if (cancelled) {
                file.delete()
                return Pair(StatusTypes.CANCELLED, null)
            }

            if (result.all { it }) {
                if (!cacheOnly) {
                    if (helper.writeToDownloadDir(file, file.name, fileData.mimeType)) {
                        file.deleteOnExit()
                    }
                }

                return Pair(StatusTypes.SUCCESS, file)
            }
            // A single chunk returning false makes the whole file an error.
            file.delete()
            return Pair(StatusTypes.ERROR, null)
        } finally {
            // Closes the channel on every path, including the early returns above.
            fileChannel.close()
        }
    }

    private fun cacheFile(name: String): File {
        val cacheDir = helper.context.cacheDir
        val file = File(cacheDir, name)
        // Only a name whose canonical parent is exactly the cache directory passes, so a name
        // containing "../" or a subdirectory is rejected.
        if (file.canonicalFile.parentFile != cacheDir.canonicalFile) {
            throw IOException("file name outside of cache directory")
        }
        return file
    }

}
