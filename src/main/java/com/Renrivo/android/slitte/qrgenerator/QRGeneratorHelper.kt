/*
 * Downloads a QR image for a name from a remote generator and caches it as a PNG, keeping in
 * preferences the name the cached file belongs to. savePseudoQRWithUserName compares that stored
 * name with the requested one. If they differ or no file exists, it sends an asynchronous GET and
 * streams the response to the file on a background task, recording the name only after a
 * successful write. deletePseudoQR removes the file and clears the stored name, so the next save
 * downloads again. encodeURIComponent builds the text query value.
 */
package com.Renrivo.android.slitte.qrgenerator

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.utils.Preferences
import com.renrivo.javaLogger.Log
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class QRGeneratorHelper {
    companion object {
        private val TAG = QRGeneratorHelper::class.java.simpleName
        private const val QR_GENERATOR_BASE_URL = "https://api.example/qr-code-generator/v1.0/png"
        /**
         * Preference key that holds the name the cached PNG was generated for.
         */
        private const val PREFERENCE_PSEUDO_QR_NAME = "PREFERENCE_PSEUDO_QR_NAME"
        fun savePseudoQRWithUserName(name: String) {

            try {
                val pseudoQRFile = FileManager.getImagePath(
                    SlitteApp.appContext, FileManager.eImageTypes.chaynsPseudoQR, "pseudoqr.png"
                )

                // Check if we have changed user
                if (FileManager.existsFile(pseudoQRFile)) {
                    // Holds the name saved after the last successful download, or null if none was
                    // saved.
                    val realMailAddress = Preferences.getPreference(
                        SlitteApp.appContext,
                        PREFERENCE_PSEUDO_QR_NAME,
                        null
                    )
                    // We have already correct pseudo QR
                    if (realMailAddress != null && realMailAddress == name) {
                        return
                    }
                }

                // A new client is built on every call, with a 20-second connect timeout and a
                // 1-minute read timeout.
                val client = OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .build()

                // Only the text parameter varies; the name is percent-encoded so spaces and
                // symbols survive in the query.
                val url = "$QR_GENERATOR_BASE_URL?color=005EB8&pseudo=1&width=120&height=120&text=${encodeURIComponent(name)}"

                val request = Request.Builder()
                    .url(url)
                    .build()

                // enqueue returns at once, so the file is not yet written when this method
                // returns.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.e(TAG, e, "error getting profile from profile manager")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        SlitteApp.postInBackGround {
                            try {
                                response.use {
                                    // A failed HTTP status leaves both the file and the stored
                                    // name unchanged, so the next call retries.
                                    if (!response.isSuccessful) return@use
                                    response.body?.let { responseBody ->
                                        responseBody.byteStream().use { inputStream ->
                                            FileOutputStream(pseudoQRFile).use { fos ->
                                                val buffer = ByteArray(4096)
                                                var read: Int
                                                // read returns -1 at end of stream, which ends the
                                                // loop; each chunk writes only the bytes actually
                                                // read.
                                                while (inputStream.read(buffer).also { read = it } >= 0) {
                                                    fos.write(buffer, 0, read)
                                                }
                                                fos.flush()
                                                // Forces the bytes to disk before the name is
                                                // stored, so the stored name refers to a fully
                                                // written file.
                                                fos.fd.sync()
                                            }
                                        }
                                    }
                                    // Runs only after a successful response, which is what lets a
                                    // later call match names and skip the download.
                                    Preferences.setPreference(SlitteApp.appContext, PREFERENCE_PSEUDO_QR_NAME, name)
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                                Log.e(TAG, e, "savePseudoQRWithUserName exception")
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                // This catch covers only the synchronous setup; errors in the callback are caught
                // by the inner handler, and network failures go to onFailure.
                e.printStackTrace()
                Log.e(TAG, e, "savePseudoQRWithUserName exception")
            }
        }

        fun deletePseudoQR() {
            // If no path can be resolved, nothing is deleted and the stored name is kept.
            val file = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.chaynsPseudoQR, "pseudoqr.png") ?: return
            FileManager.deleteFile(file)
            Preferences.setPreference(SlitteApp.appContext, PREFERENCE_PSEUDO_QR_NAME, null)
        }

        fun encodeURIComponent(value: String?): String {
            // Null or empty input gives an empty string, which sends "text=" with no value.
            if (value.isNullOrEmpty()) return ""
            return try {
                // URLEncoder uses form encoding, and the replacements restore space and !'()~ to
                // URI-component form: "Ann O'Neil" becomes "Ann+O%27Neil", then "Ann%20O'Neil".
                URLEncoder.encode(value, "UTF-8")
                    .replace("\\+".toRegex(), "%20")
                    .replace("%21".toRegex(), "!")
                    .replace("%27".toRegex(), "\'")
                    .replace("%28".toRegex(), "(")
                    .replace("%29".toRegex(), ")")
                    .replace("%7E".toRegex(), "~")
            } catch (e: UnsupportedEncodingException) {
                // If UTF-8 is unavailable, the raw value is returned unencoded.
                value
            }
        }
    }

}
