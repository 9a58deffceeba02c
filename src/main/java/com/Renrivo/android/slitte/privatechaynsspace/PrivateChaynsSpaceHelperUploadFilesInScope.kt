/*
 * Uploads files one at a time in the caller's coroutine scope and returns one status and optional
 * file data per file, in input order. A shared cancelled flag, set by the progress handler's
 * cancel action or by a CANCELLED result, cancels the running upload and marks every later file
 * CANCELLED; an exception pads the remaining slots with ERROR.
 */
package com.Renrivo.android.slitte.privatechaynsspace

import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceFileData
import com.Renrivo.android.slitte.privatechaynsspace.models.User
import com.Renrivo.android.slitte.privatechaynsspace.models.WaitCursorProgressHandler
import com.renrivo.javaLogger.Log
import java.io.File
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.uploadFilesInScope(
    files: List<File>,
    showUploadProgress: Boolean,
    helper: PrivateChaynsSpaceHelper,
    path: List<String>,
    users: ArrayList<User>?
): ArrayList<Pair<PrivateChaynsSpaceHelper.StatusTypes, ChaynsSpaceFileData?>> {

    val resultList = ArrayList<Pair<PrivateChaynsSpaceHelper.StatusTypes, ChaynsSpaceFileData?>>()

    // Run catching whole code
    try {
        if (files.isEmpty())
            return arrayListOf()
        else if (files.size == 1) {
            // A single file is uploaded directly, with no progress handler or cancel support.
            val singleFileResult = arrayListOf(helper.uploadFile(files[0], showUploadProgress, path, null, users))
            return singleFileResult
        }

        var currentUpload: Deferred<Pair<PrivateChaynsSpaceHelper.StatusTypes, ChaynsSpaceFileData?>>? = null
        // Setting the flag to true cancels the Deferred being awaited, so a cancel request stops
        // the upload in progress.
        var cancelled by Delegates.observable(false) { _, _, newValue ->
            // stop the running upload as soon as cancellation is requested
            if (newValue) currentUpload?.cancel()
        }
        val onCancelRequested: (() -> Unit) = { cancelled = true }

        // Adds up File.length() byte counts: files of 1000 and 500 bytes give 1500.
        val totalFilesSizeMb = files.fold(0L) { acc, file -> acc + file.length() }
        val progressHandler = if (showUploadProgress) {
            WaitCursorProgressHandler(
                helper.context,
                totalFilesSizeMb,
                onCancelRequested
            )
        } else null

        for (file in files) {
            if (cancelled) {
                resultList.add(Pair(PrivateChaynsSpaceHelper.StatusTypes.CANCELLED, null))
                continue
            }
            currentUpload = async {
                helper.uploadFile(file, showUploadProgress, path, progressHandler, users)
            }
            // Awaiting right after starting keeps uploads sequential.
            val resultPair = currentUpload!!.await()
            if (resultPair.first == PrivateChaynsSpaceHelper.StatusTypes.CANCELLED)
                cancelled = true

            resultList.add(resultPair)
        }
    } catch (error: Exception) {
        Log.e(PrivateChaynsSpaceHelper.TAG, error, "upload files failed")
        // With three files and one recorded result, two ERROR pairs are added, so the list size
        // still matches the file count.
        for (i in resultList.size until files.size) {
            resultList.add(Pair(PrivateChaynsSpaceHelper.StatusTypes.ERROR, null))
        }
    }
    return resultList
}
