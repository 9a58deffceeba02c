package com.renrivo.android.tobittextlib

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.net.URLEncoder

/**
 * Fetches text libs from the text lib service. The service's address is not part of this source
 * tree; TEXT_LIB_SERVER is a placeholder host that a local stand-in can answer.
 */
internal object TobitTextLibAPI {
    val TAG: String = TobitTextLibAPI::class.java.simpleName

    private const val TEXT_LIB_SERVER = "https://textlib.example"

    val httpClient: OkHttpClient by lazy { OkHttpClient() }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    enum class TextLibStatus {
        EMPTY,
        UP_TO_DATE,
        OUTDATED,
        DOES_NOT_EXIST,
        ERROR
    }

    data class TextLibResponseData(
        val eTag: String? = null,
        val text: String? = null,
        val downloadTime: Long = System.currentTimeMillis(),
        val errorCode: Int? = null,
        val errorMessage: String? = null
    )

    data class TextLibResponse(val status: TextLibStatus, val data: TextLibResponseData? = null)

    fun getTextLibUrl(libName: String, language: String): String =
        "$TEXT_LIB_SERVER/${URLEncoder.encode(libName, "UTF-8")}/${URLEncoder.encode(language, "UTF-8")}"

    /** Asks the service for the lib, conditionally on the stored ETag. */
    suspend fun getLibIfOutdated(context: Context, libName: String, language: String): TextLibResponse =
        fetchLibResponse(context, libName, language)

    /** Starts the update check of one lib in the background. */
    fun checkLibForUpdateAndDownloadIfNecessary(context: Context, libName: String, language: String) {
        val appContext = context.applicationContext
        scope.launch {
            com.renrivo.android.tobittextlib.checkLibForUpdateAndDownloadIfNecessary(appContext, libName, language)
        }
    }
}
