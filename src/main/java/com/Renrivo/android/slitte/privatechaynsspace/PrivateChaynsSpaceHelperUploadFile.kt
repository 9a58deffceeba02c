/*
 * Encrypts a local file and uploads it to the private space, returning a status plus the stored
 * file's metadata on success. The path runs in order: a file existence check, login for a public
 * key, encryption of each chunk and an optional thumbnail, a signed upload authorization carrying
 * the sealed file key, and then a blocking OkHttp call. A progress handler can set the local
 * cancelled flag, which cancels that call. The SocketException this causes is turned into a
 * CancellationException. Every exception is caught and mapped to a status, and the wait cursor is
 * hidden in the finally block.
 */
package com.Renrivo.android.slitte.privatechaynsspace

import android.webkit.MimeTypeMap

import com.Renrivo.android.helpers.extensionToMimeType
import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceException
import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceFileData
import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceInvalidDataException
import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceRequestException
import com.Renrivo.android.slitte.privatechaynsspace.models.ProgressListener
import com.Renrivo.android.slitte.privatechaynsspace.models.User
import com.Renrivo.android.slitte.privatechaynsspace.models.WaitCursorProgressHandler
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import java.io.File
import java.net.SocketException
import java.util.concurrent.CancellationException

import kotlin.io.extension
import kotlin.properties.Delegates

import okhttp3.Call

internal suspend fun PrivateChaynsSpaceHelper.uploadFileCoroutine(
    file: File,
    path: List<String>,
    users: ArrayList<User>?,
    showUploadProgress: Boolean,
    customProgressListener: ProgressListener?
): Pair<PrivateChaynsSpaceHelper.StatusTypes, ChaynsSpaceFileData?> {
    // The early INVALID_DATA return is also inside this try, so the finally block still hides the
    // wait cursor.
    return try {
        if (!file.exists()) {
            Log.w(PrivateChaynsSpaceHelper.TAG, "Invalid file passed to upload", LogData().add("uri", file.toURI()))
            return Pair(PrivateChaynsSpaceHelper.StatusTypes.INVALID_DATA, null)
        }

        // The public key from login sets up the cipher helper. Its fileKey encrypts the chunks and
        // thumbnail, and is then sealed for the signed upload request.
        val userData = login()
        val tweetCipherHelper =
            TweetCipherHelper(publicKey = userData.publicKey)

        val encryptedChunks: MutableList<ByteArray> = mutableListOf()
        // Chunks are encrypted one by one and kept in file order. The progress total is the sum of
        // their encrypted sizes, so chunks of 1000 and 500 bytes give 1500.
        splitFileIntoChunks(file).forEach {
            encryptedChunks.add(tweetCipherHelper.symmetricEncryption(it))
        }

        // When compressBitmap returns null, no thumbnail is encrypted and null is passed to
        // getSignedUpload.
        val encryptedThumbnail =
            compressBitmap(file, 50, 50, 2100)?.let { tweetCipherHelper.symmetricEncryption(it) }

        val uploadAuthorization = chaynsSpaceRequest.getSignedUpload(
            model,
            file,
            tweetCipherHelper.sealedEncryption(tweetCipherHelper.fileKey),
            path,
            encryptedThumbnail,
            getUserList(users)
        )

        // This is declared before the flag so the observer can reach it. If cancelled becomes true
        // before the assignment below, only the flag changes, because uploadCall is still null.
        var uploadCall: Call? = null
        // setting this flag cancels the running upload call
        var cancelled by Delegates.observable(false) { _, _, newValue ->
            if (newValue) {
                uploadCall?.cancel()
            }
        }
        // With showUploadProgress false there is no listener. Otherwise a custom listener takes
        // precedence over a WaitCursorProgressHandler, whose cancel callback sets cancelled.
        uploadCall = chaynsSpaceRequest.getUploadEncryptedChunksCall(
            uploadAuthorization.uploadUrl,
            encryptedChunks.sum(),
            if (!showUploadProgress) null else
                customProgressListener ?: WaitCursorProgressHandler(
                    this@uploadFileCoroutine.context,
                    encryptedChunks.sumOf { it.size.toLong() }
                ) { cancelled = true }
        )

        try {
            // use closes the response. An unsuccessful response leaves this block and ends in the
            // ERROR pair below.
            uploadCall.execute().use {
                if (it.isSuccessful) {
                    // The helper's own mapping is tried first and Android's MimeTypeMap second.
                    // The type stays null if neither knows the extension.
                    val fileMimeType = file.extension.extensionToMimeType()
                        ?: MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(file.extension)
                    return Pair(
                        PrivateChaynsSpaceHelper.StatusTypes.SUCCESS,
                        ChaynsSpaceFileData(
                            uploadAuthorization.fileId,
                            fileMimeType,
                            file.name,
                            encryptedChunks.sumOf { it.size.toLong() })
                    )
                }
            }
        } catch (socketException: SocketException) {
            // call got cancelled by any upload progress counter
            if (cancelled) {
                // The outer catch maps this to the CANCELLED status.
                throw CancellationException("request got cancelled")
            }
            // If the exception was thrown for another reason we just escalate it
            throw socketException
        }

        Pair(PrivateChaynsSpaceHelper.StatusTypes.ERROR, null)
    } catch (e: Exception) {
        // ChaynsSpaceException is matched after the two more specific types, so if they derive
        // from it they must stay above its branch.
        when (e) {
            is ChaynsSpaceRequestException -> {
                Log.w(PrivateChaynsSpaceHelper.TAG, e.message ?: "error during request")
                Pair(PrivateChaynsSpaceHelper.StatusTypes.ERROR, null)
            }
            is ChaynsSpaceInvalidDataException -> {
                Log.e(PrivateChaynsSpaceHelper.TAG, e, e.message ?: "invalid data for upload")
                Pair(PrivateChaynsSpaceHelper.StatusTypes.INVALID_DATA, null)
            }
            is ChaynsSpaceException -> {
                Log.e(PrivateChaynsSpaceHelper.TAG, e, e.message ?: "chaynsSpaceException")
                Pair(PrivateChaynsSpaceHelper.StatusTypes.ERROR, null)
            }
            is CancellationException -> {
                Log.v(PrivateChaynsSpaceHelper.TAG, e)
                Pair(PrivateChaynsSpaceHelper.StatusTypes.CANCELLED, null)
            }
            else -> {
                Log.e(PrivateChaynsSpaceHelper.TAG, e, "unexpected error in download file")
                Pair(PrivateChaynsSpaceHelper.StatusTypes.ERROR, null)
            }
        }
    } finally {
        // This runs on every path, including the early return and each caught exception.
        delayedHideWaitCursor(showUploadProgress)
    }
}
