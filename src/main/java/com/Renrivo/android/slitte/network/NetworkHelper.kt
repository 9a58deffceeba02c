package com.Renrivo.android.slitte.network

import android.content.Context
import com.Renrivo.android.helpers.OkHttpClientHelper
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Plain HTTP calls of push buttons that are handled in the background.
 */
object NetworkHelper {

    private val TAG = NetworkHelper::class.java.simpleName

    /**
     * Posts jsonBody to url on the calling thread. Returns the answer's body, or null when the url
     * is empty, the request fails or the answer is not successful.
     */
    @JvmStatic
    fun POST(url: String?, jsonBody: String, context: Context): String? {
        if (url.isNullOrEmpty()) return null
        return try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", SlitteApp.getUserAgent())
                .post(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            OkHttpClientHelper.getCertificateClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "POST failed", LogData().add("url", url).add("code", response.code))
                    null
                } else {
                    response.body?.string()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "POST failed", LogData().add("url", url))
            null
        }
    }
}
