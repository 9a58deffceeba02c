/*
 * Downloads a URL to a local file on an IO coroutine, holding a partial wake lock and reporting
 * through optional callbacks. The wake lock is taken at construction with a timeout and released
 * once the download ends. downloadTask returns null on success, on interception or on cancel, and
 * an error message otherwise. onPostDownload receives that result on the main thread.
 * onInterceptDownload and onUpdateDownload run on the IO thread.
 */
package com.Renrivo.android.helpers

import android.content.Context
import android.net.Uri
import android.os.PowerManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadTask (context: Context) {
    private val mWakeLock: PowerManager.WakeLock?
    @Volatile
    private var cancelled = false

    var onInterceptDownload: ((Int) -> Boolean)? = null
    var onPreDownload: (() -> Unit)? = null
    var onUpdateDownload: ((Int) -> Unit)? = null
    var onPostDownload: ((result: String?) -> Unit)? = null

    init {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, javaClass.name)
        // 1000 * 60 * 10 ms is ten minutes; if not released by then, the lock drops on its own.
        mWakeLock?.acquire(1000 * 60 * 10L)
    }

    /**
     * Only sets the volatile flag; the copy loop checks it after each read, so the download stops
     * at the next chunk and onPostDownload still gets null.
     */
    fun cancelDownload() {
        cancelled = true
    }

    fun isCancelled(): Boolean = cancelled

    fun startDownload(url: String, downloadDestination: String) {
        // Resetting the flag lets the same instance start again after a cancel.
        cancelled = false
        CoroutineScope(Dispatchers.IO).launch {

            val result = downloadTask(url, downloadDestination)
            // The isHeld check avoids releasing a lock that already timed out, since releasing an
            // unheld wake lock throws.
            mWakeLock?.let { if (it.isHeld) it.release() }
            withContext(Dispatchers.Main) {
                onPostDownload?.invoke(result)
            }
        }
    }

    private fun downloadTask(fileUrl: String, downloadDestination: String): String? {
        var connection: HttpURLConnection? = null
        var input: InputStream? = null
        var output: OutputStream? = null
        try {
            val url = URL(fileUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.connect()

            // Any status other than 200 ends here with a message such as "Server returned HTTP 404
            // Not Found".
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.responseCode +
                        " " + connection.responseMessage

            val fileLength = connection.contentLength
            // contentLength is -1 when unknown, and then the intercept hook and progress reports
            // are skipped; a hook returning true ends with null and no file written.
            if (fileLength > 0) {
                onInterceptDownload?.let {
                    if (it(fileLength)) {
                        return null
                    }
                }
            }

            // Only the path part of the destination URI is used; a missing path makes !! throw,
            // which the catch turns into a message.
            val saveFile = File(Uri.parse(downloadDestination).path!!)
            input = connection.inputStream

            if (!saveFile.exists())
                saveFile.createNewFile()

            output = FileOutputStream(saveFile)

            val data = ByteArray(4096)
            var total: Long = 0
            var count: Int
            while (input.read(data).also { count = it } != -1) {
                // On cancel the partially written file stays on disk and the result is null.
                if (cancelled || NonCancellable.isCancelled) {
                    input.close()
                    return null
                }
                total += count.toLong()
                if (fileLength > 0) {// only if total length is known
                    // Example: 250,000 of 1,000,000 bytes gives 25; total is a Long, so total *
                    // 100 does not overflow on large files.
                    val percent = (total * 100 / fileLength).toInt()
                    onProgressDownload(percent)
                }
                output.write(data, 0, count)
            }
        } catch (e: Exception) {
            // Failures are returned as the exception's toString instead of being thrown.
            return e.toString()
        } finally {
            try {
                output?.close()
                input?.close()
            } catch (_: IOException) {
            }
            connection?.disconnect()
        }
        return null
    }


    private fun onProgressDownload(progress: Int?) {
        onUpdateDownload?.invoke(progress ?: 0)
    }
}
