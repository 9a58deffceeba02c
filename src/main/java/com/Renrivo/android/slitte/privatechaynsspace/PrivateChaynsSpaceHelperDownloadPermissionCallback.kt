/*
 * Builds the callback that finishes a suspended download once a permission answer arrives: a grant
 * resumes with the Uri from copying the file into Downloads, and a denial logs and resumes with a
 * CancellationException.
 */
package com.Renrivo.android.slitte.privatechaynsspace

import android.net.Uri
import com.Renrivo.android.helpers.FileViewHelper
import com.renrivo.javaLogger.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal fun downloadPermissionCallback(
    cont: Continuation<Uri?>,
    helper: PrivateChaynsSpaceHelper,
    file: File,
    fileName: String,
    mimeType: String
): (Boolean) -> Unit {
    return { permissionGranted: Boolean ->
        if (permissionGranted)
            cont.resume(
                FileViewHelper.copyFileToDownloads(helper.context, file, fileName, mimeType)
            )
        else {
            Log.w(PrivateChaynsSpaceHelper.TAG, "getDownloadDir: permission not granted")
            // A continuation may be resumed only once, so each returned lambda must be invoked at
            // most once.
            cont.resumeWithException(CancellationException("permission not granted"))
        }
    }

}
