/*
 * Uploads an image file to the image service in one authenticated POST and turns the JSON reply
 * into a URL. upload builds the request with a bearer token, an optional person header and a
 * counting body that sends progress to UploadProgressCallback. uploadImage runs the call, keeps it
 * in the shared activeUpload and checks the status and the key and base fields. finish runs in
 * every case and hides the wait cursor when progress is shown. IO errors, any status other than
 * 200 and an empty key or base give null.
 */
package com.Renrivo.android.slitte.documentscanner

import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.documentscanner.ImageServiceV2Helper.Companion.CountingFileRequestBody
import com.Renrivo.android.slitte.documentscanner.ImageServiceV2Helper.Companion.TAG
import com.Renrivo.android.slitte.documentscanner.ImageServiceV2Helper.Companion.activeUpload
import com.Renrivo.android.slitte.manager.LoginManager
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.File
import java.io.IOException
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Kotlin co routine to upload file
 */
internal class ImageServiceV2HelperUpload(
    private val image: File,
    private val showUploadProgress: Boolean,
    private val activity: BaseFragmentActivity,
) {

    /**
     * Sends the upload request
     * @return url string
     */
    suspend fun upload(): String? {

        // The file size is the total that the progress callback measures the bytes sent against.
        val contentLength = image.length()
        val client = OkHttpClient.Builder().build()
        val requestBuilder = Request.Builder()
            .url(UPLOAD_URL)
            .post(CountingFileRequestBody(image, UploadProgressCallback(showUploadProgress, contentLength,activity)))
            .header("Authorization", "Bearer " + LoginManager.getInstance().currentToken)
        val currentPersonId = LoginManager.getInstance().currentPersonId

        // The X-Person-Id header is only sent when a person id is known.
        if (currentPersonId != null) {
            requestBuilder.header("X-Person-Id", currentPersonId)
        }

        val request = requestBuilder
            .header("Content-Type", "image/*")
            .build()

        // Because finish sits in finally, the wait cursor is hidden even when uploadImage throws.
        try {
            return uploadImage(client, request)
        } finally {
            finish()
        }
    }

    /**
     * Uploads the image
     * @param[client] OkHttpClient to handle request
     * @param[request] Request object containing upload information
     * @return url string
     */
    private suspend fun uploadImage(
        client: OkHttpClient,
        request: Request
    ): String? {

        val response = try {
            // The call is kept in the companion's activeUpload so other code can reach the running
            // request; execute blocks the calling thread until the reply arrives.
            activeUpload = client.newCall(request)
            activeUpload?.execute()
        } catch (e: IOException) {
            logCouldNotUpload()
            return null
        }

        val responseCode = response?.code

        // Any other code, 201 included, is rejected, and the response is closed so the connection
        // is freed.
        if (responseCode != HTTP_OKAY) {
            Log.w(TAG, "Invalid status code from image service v2", LogData().add("code", responseCode))
            response?.close()
            return null
        }

        // Reading the body as a string uses the body up and closes it.
        val responseBodyString = try {
            response?.body?.string()
        } catch (e: IOException) {
            logCouldNotUpload()
            return null
        }

        if (responseBodyString == null) {
            Log.e(TAG, "Empty response body from image service v2", LogData().add("code", responseCode))
            return null
        }

        // Malformed JSON or a missing key or base field makes JSONObject throw a JSONException; it
        // is not caught here and leaves upload after finish has run.
        val jsonObject = JSONObject(responseBodyString)

        val key = jsonObject.getString("key")
        val base = jsonObject.getString("base")

        return if (!key.isNullOrEmpty() && !base.isNullOrEmpty()) {
            "$base/$key"
        } else {
            Log.e(TAG, "Invalid response body from image service v2", LogData().add("json", responseBodyString))
            null
        }
    }

    private fun logCouldNotUpload() {
        Log.v(TAG, "Could not upload to image service v2")
    }

    private suspend fun finish() {
        if (showUploadProgress) {
            // The short wait lets the last progress state show before the cursor is hidden.
            delay(200)
            activity.hideWaitCursor()
        }
    }

    companion object {

        private const val HTTP_OKAY = 200

        private const val UPLOAD_URL = "https://images.example/image"

    }
}
