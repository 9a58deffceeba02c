/*
 * Saves files given as base64 data URLs or remote URLs into cache files, copies them into the
 * shared Downloads collection, and opens or shares them through other activities. downloadFile
 * asks for storage permission unless the download is local, and downloadAndOpenFile always asks
 * through PermissionManager. After that, base64 input is decoded in place, and any other URL is
 * handed to a DownloadTask whose onPostDownload callback carries on when it finishes. Finished
 * files reach viewFile, which sends PDFs to PdfActivity and images on old SDKs to
 * ImageSliderActivity; other files go to an external viewer through a FileProvider URI.
 * showDownloadInfo reuses one info bar inside the optional container.
 */
package com.Renrivo.android.helpers

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.transition.Slide
import android.transition.TransitionManager
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.IconView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.Renrivo.android.extensions.isBase64Url
import com.Renrivo.android.extensions.requestStoragePermission
import com.Renrivo.android.slitte.ImageSliderActivity
import com.Renrivo.android.slitte.PdfActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.SliderImage
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.util.TextStrings
import com.renrivo.javaLogger.Log

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * The activity launches viewers and inflates the info bar; when downloadInfoContainer is null,
 * showDownloadInfo only logs the destination.
 */
class FileViewHelper(private val activity: Activity, private val downloadInfoContainer: ViewGroup? = null) {
    @JvmOverloads
    fun downloadFile(url: String, fileName: String, mimeType: String? = null, local: Boolean = false, callback: ((String?) -> Unit)? = null) = when (local) {
        true -> startDownload(url, fileName, mimeType, local, callback)
        else -> activity.requestStoragePermission {
            if (it) {
                startDownload(url, fileName, mimeType, local, callback)
            }
        }
    }

    /**
     * Returns a file URI string only when url is a base64 URL and decoding succeeded; a failure to
     * create the temp file or a non-base64 url gives null.
     */
    fun cacheBase64Image(url: String): String? {
        val tempFile = try {
            File.createTempFile(UUID.randomUUID().toString(), null, activity.externalCacheDir)
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return when {
            url.isBase64Url() && decodeAndSaveBase64(url, tempFile) -> Uri.fromFile(tempFile).toString()
            else -> null
        }
    }

    /**
     * Application context, used for toasts, MIME lookups and package queries.
     */
    private val context: Context get() = activity.applicationContext

    private fun startDownload(url: String, fileName: String, mimeType: String? = null, local: Boolean = false, callback: ((String?) -> Unit)? = null) {
        // A random name keeps concurrent downloads apart in the cache; the user-facing fileName is
        // used only for the Downloads copy and the info bar.
        val tempFileName = UUID.randomUUID().toString()
        // Creates the empty target file in the app cache up front; a creation failure is only
        // printed, and the later write then fails on its own.
        val appContext = SlitteApp.appContext!!.also {
            File(it.cacheDir, tempFileName).apply {
                if (!exists()) {
                    try {
                        createNewFile()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        val file = File(appContext.cacheDir, tempFileName)
        if (url.isBase64Url()) {
            var success = decodeAndSaveBase64(url, file)
            // Local base64 downloads skip the Downloads copy; for the others a null copy result
            // counts as failure, so callback receives null.
            if (success && !local) {
                success = copyFileToDownloads(SlitteApp.appContext!!, file, fileName, mimeType) != null
            }
            if (success) {
                // The callback receives the cache file URI, not the Downloads URI.
                callback?.invoke(file.toURI().toString())
                // The info bar changes views, so it is posted to the UI thread.
                activity.runOnUiThread {
                    showDownloadInfo(file, fileName, mimeType)
                }
            } else {
                callback?.invoke(null)
            }
        } else {
            val task =
                getDownloadTask().also {
                    // err is null on success; any other value shows the error toast and leaves
                    // callback uninvoked.
                    it.onPostDownload = { err ->
                        when (err) {
                            null -> {
                                callback?.invoke(file.toURI().toString())
                                // A null copy result shows the info bar for the cache file, while
                                // a Downloads URI opens the file at once through viewFile with no
                                // fallback MIME type.
                                copyFileToDownloads(SlitteApp.appContext!!, file, fileName, mimeType).also { result ->
                                    when (result) {
                                        null -> showDownloadInfo(file, fileName, mimeType)
                                        else -> viewFile(file, fileName)
                                    }
                                }
                            }
                            else -> Toast.makeText(context, TextStrings.FileViewHelper.downloadError, Toast.LENGTH_LONG).show()
                        }
                    }
                }

            // The task writes to the same cache file that the callbacks above refer to.
            task.startDownload(url, file.absolutePath)
        }
    }

    fun showDownloadInfo(downloadDestination: File, fileName: String, mimeType: String? = null) {
        when (downloadInfoContainer) {
            null -> {
                Log.d("showDownloadInfo", "Dest: " + downloadDestination.toURI().toString())
            }
            else -> {
                // info bar for the downloaded file, inflated only once
                val downloadInfo: View = downloadInfoContainer.findViewById(R.id.bottom_download_info) ?: activity.layoutInflater.inflate(R.layout.smartclient_bottom_download_info, downloadInfoContainer, false).apply {
                    // The Open label is set only when the bar is first inflated; inflating with
                    // attachToRoot false and then calling addView attaches it to the container
                    // exactly once.
                    findViewById<TextView>(R.id.bottom_download_info_open).apply {
                        text = TextStrings.FileViewHelper.openAttachment
                    }
                    downloadInfoContainer.addView(this)
                }
                val downloadInfoText = downloadInfo.findViewById<TextView>(R.id.bottom_download_info_fileName)
                val downloadInfoOpenButton = downloadInfo.findViewById<View>(R.id.bottom_download_info_open)
                val downloadInfoCloseButton = downloadInfo.findViewById<IconView>(R.id.bottom_download_info_dismiss)
                // The parent serves as the transition scene root, so the slide animates within it.
                val container = downloadInfo.parent as ViewGroup
                val slideTransition = Slide(Gravity.BOTTOM).apply {
                    duration = 500
                }.addTarget(downloadInfo)

                downloadInfoText.text = fileName
                // The listener is replaced on each call, so Open always refers to the most recent
                // file.
                downloadInfoOpenButton.setOnClickListener {
                    viewFile(downloadDestination, mimeType, fileName)
                    TransitionManager.beginDelayedTransition(container, slideTransition)
                    downloadInfo.visibility = View.GONE
                }
                downloadInfoCloseButton.setOnClickListener {
                    TransitionManager.beginDelayedTransition(container, slideTransition)
                    downloadInfo.visibility = View.GONE
                }
                // Earlier timers are not cancelled, so a bar shown again within five seconds hides
                // when the previous call's timer fires.
                Handler(Looper.getMainLooper()).postDelayed({
                    TransitionManager.beginDelayedTransition(container, slideTransition)
                    downloadInfo.visibility = View.GONE
                }, 5_000)
                // beginDelayedTransition has to come before the visibility change, or the bar
                // appears without sliding.
                TransitionManager.beginDelayedTransition(container, slideTransition)
                downloadInfo.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Remote files are viewed straight from the temp file and are not copied to Downloads; only
     * the base64 path copies.
     */
    @JvmOverloads
    fun downloadAndOpenFile(url: String, fileName: String, mimeType: String? = null) {
        PermissionManager.checkPermission(activity, PermissionManager.storagePermission) {
            if (it) {
                // split at the last dot into name and extension
                var fileExtension: List<String> = fileName.split("\\.(?=[^.]+$)".toRegex())

                // For a name with no extension, the extension comes from the MIME type: "report"
                // with "application/pdf" becomes ["report", "pdf"], and "a.b.pdf" already splits
                // into ["a.b", "pdf"].
                if (fileExtension.size == 1 && mimeType != null) {
                    val extension = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: return@checkPermission
                    fileExtension = listOf(fileExtension[0], extension)
                }

                // Without a dot and without a usable MIME type, or for a name ending in a bare dot
                // such as "report.", the call returns silently.
                if (fileExtension.size != 2) {
                    return@checkPermission
                }

                // The temp file keeps the extension so that getMimeType can resolve it later by
                // name.
                val resultFile = try {
                    File.createTempFile(UUID.randomUUID().toString(), ".${fileExtension[1]}", activity.externalCacheDir)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@checkPermission
                }

                if (url.isBase64Url()) {
                    var success = decodeAndSaveBase64(url, resultFile)
                    if (success) {
                        success = copyFileToDownloads(SlitteApp.appContext!!, resultFile, fileName, mimeType) != null
                    }
                    if (success) {
                        viewFile(resultFile, mimeType, fileName)
                        // The file is deleted only when the VM exits, so viewers can still read it
                        // after startActivity returns.
                        resultFile.deleteOnExit()
                    }
                } else{
                    getDownloadTask().also {
                        it.onPostDownload = { err ->
                            when(err){
                                null -> {
                                    viewFile(resultFile, mimeType, fileName)
                                }
                                else -> {
                                    Toast.makeText(context,TextStrings.FileViewHelper.downloadError, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }.startDownload(url, resultFile.absolutePath)
                }
            }
        }
    }

    /**
     * A null MIME type from getMimeType falls through to the generic viewer branch, where the
     * intent type is null.
     */
    fun viewFile(file: File, fallbackMimeType: String? = null, fileName: String?) {
        when (val mimeType = getMimeType(file, fallbackMimeType)) {
            "application/pdf" -> {
                val intent = Intent(activity, PdfActivity::class.java)
                // PdfActivity reads these two extras; an empty or null fileName is replaced by the
                // cache file's own name.
                intent.putExtra("INTENT_FILE_URL", file.toURI().toString())
                intent.putExtra("INTENT_FILE_NAME", if (fileName.isNullOrEmpty()) file.name else fileName)
                activity.startActivity(intent)
            }
            else -> {
                // image preview for cached images
                if (Build.VERSION.SDK_INT <= 23) {
                    if (mimeType?.startsWith("image/") == true) {
                        val images = ArrayList<SliderImage>()
                        images += SliderImage(getExportedFileUri(file).toString(), null, fileName, null)
                        val intent = Intent(context, ImageSliderActivity::class.java)
                        intent.putParcelableArrayListExtra("images", images)
                        intent.putExtra("startIndex", 0)
                        activity.startActivity(intent)
                        return
                    }
                }

                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(getExportedFileUri(file), mimeType)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // When no activity handles ACTION_VIEW, the intent is switched to ACTION_SEND and
                // keeps its data and type; if startActivity still fails, the error is caught and
                // logged below.
                if (context.packageManager.queryIntentActivities(intent, 0).size == 0) {
                    intent.action = Intent.ACTION_SEND
                }
                // fixes crash if app to open file is missing
                try {
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("FileViewHelper", e, "Failed to view file")
                }
            }
        }
    }

    /**
     * Overload for callers that have no fallback MIME type.
     */
    fun viewFile(file: File, fileName: String?) {
        viewFile(file, null, fileName)
    }

    @JvmOverloads
    fun shareFile(file: File?, fallbackMimeType: String?=null) {
        // A null file is ignored.
        if (file == null) return
        val sendIntent = Intent().setAction(Intent.ACTION_SEND)
        sendIntent.type = getMimeType(file, fallbackMimeType)
        sendIntent.putExtra(Intent.EXTRA_STREAM, getExportedFileUri(file))
        val shareIntent = Intent.createChooser(sendIntent, null)
        val resInfoList = context.packageManager.queryIntentActivities(
            shareIntent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            // Read and write access to the provider URI is granted to each package that the
            // chooser intent resolves to.
            context.grantUriPermission(
                packageName,
                getExportedFileUri(file),
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        // NEW_TASK is needed because the chooser is started from the application context rather
        // than an activity.
        shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(shareIntent)
    }

    /**
     * Strips a leading "data:...," prefix up to its first comma, so
     * "data:image/png;base64,iVBOR..." becomes "iVBOR...". A blank string skips the strip, and any
     * decode or write exception shows a toast and returns false.
     */
    private fun decodeAndSaveBase64(base64String: String, downloadDestination: File): Boolean {
        try {
            val clearedBase64String = base64String
                .let { if (it.isNotBlank()) "^(data:.+?,)".toRegex().replaceFirst(it, "") else it }
                .getBase64Data().toByteArray(StandardCharsets.UTF_8)
            val fileBytes = Base64.decode(clearedBase64String, Base64.NO_WRAP)
            FileOutputStream(downloadDestination.absolutePath).use {
                it.write(fileBytes)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(activity, TextStrings.FileViewHelper.downloadError, Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun getMimeType(file: File, fallbackMimeType: String? = null): String? {
        // Spaces are replaced because getFileExtensionFromUrl yields no extension for names
        // containing them. The lookup order is the extension map, then the content resolver, then
        // fallbackMimeType.
        val extension: String? = MimeTypeMap.getFileExtensionFromUrl(file.name.replace(' ', '_'))
        val filePathUri: Uri = Uri.fromFile(file)
        return extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) } ?: context.contentResolver.getType(filePathUri) ?: fallbackMimeType
    }

    /**
     * The authority must match a FileProvider declared as packageName + ".provider", and the file
     * must lie in one of its configured paths; otherwise getUriForFile throws
     * IllegalArgumentException.
     */
    private fun getExportedFileUri(file: File) = FileProvider
        .getUriForFile(context, context.packageName + ".provider", file)

    /**
     * When a comma is present, the data is taken from after the last comma; a "?" and everything
     * after it are then removed.
     */
    private fun String.getBase64Data(): String {
        var data = this
        val commaIndex = data.lastIndexOf(",")
        if (commaIndex != -1) {
            data = data.substring(commaIndex + 1, data.length - 1)
        }
        val queryIndex = data.indexOf("?")
        if (queryIndex != -1) {
            data = data.substring(0, queryIndex)
        }
        return data
    }

    /**
     * Each call builds a fresh task that only logs progress, so callers must set onPostDownload
     * before calling startDownload.
     */
    private fun getDownloadTask() = DownloadTask(context).apply {
        onPreDownload = { }
        onUpdateDownload = { progress ->
            Log.d("FileViewHelper", "Download progress: $progress")
        }
    }

    companion object {
        @JvmStatic
        fun copyFileToDownloads(context: Context, downloadedFile: File, fileName: String, mimeType: String?): Uri? {
            val resolver = context.contentResolver;
            try {
                val uri: Uri?;
                // On Android Q and later, the entry is inserted into MediaStore Downloads with the
                // display name and, when one is given, the MIME type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        if (!mimeType.isNullOrEmpty()) {
                            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                        }
                    };
                    uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                } else {
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val targetFile = File(downloadsDir, fileName)
                    // Rejects names that resolve outside Downloads, for example "../a.txt", whose
                    // canonical path is the parent directory.
                    if (!targetFile.canonicalPath.startsWith(downloadsDir.canonicalPath + File.separator))
                        return null;
                    uri = FileProvider.getUriForFile(context, context.packageName + ".provider", targetFile);
                }
                if (uri == null)
                    return null;
                // Copies in 1024-byte chunks; if the resolver returns a null stream, the bytes are
                // read but not written, and the URI is still returned.
                resolver.openOutputStream(uri).use { stream ->
                    val buf = ByteArray(1024)
                    var len: Int
                    BufferedInputStream(FileInputStream(downloadedFile.absoluteFile)).use { `in` ->
                        while (`in`.read(buf, 0, buf.size).also { len = it } != -1) {
                            if (stream != null) {
                                stream.write(buf, 0, len)
                            }
                        }
                    }
                    if (stream != null) {
                        stream.flush()
                    }
                }
                return uri;
            } catch (th : Exception) {
                th.printStackTrace()
                Log.e("FileViewHelper", th, "copyFileToDownloads")
                return null
            }
        }
    }
}
