package com.renrivo.android.tobittextlib

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * The text library server: where a lib is fetched from and what a fetch came back with.
 */
internal object TobitTextLibAPI {

    const val TAG = "TobitTextLibAPI"

    private const val TEXT_LIB_URL = "https://textlib.example/TextString/"

    val httpClient: OkHttpClient by lazy { OkHttpClient() }

    enum class TextLibStatus { UP_TO_DATE, OUTDATED, EMPTY, DOES_NOT_EXIST, ERROR }

    class TextLibResponseData(
        val errorCode: Int? = null,
        val errorMessage: String? = null,
        val eTag: String? = null,
        val text: String? = null,
        val downloadTime: Long = System.currentTimeMillis()
    )

    class TextLibResponse(val status: TextLibStatus, val data: TextLibResponseData? = null)

    fun getTextLibUrl(libName: String, language: String): String = "$TEXT_LIB_URL$libName/$language"

    suspend fun getLibIfOutdated(context: Context, libName: String, language: String): TextLibResponse =
        fetchLibResponse(context, libName, language)

    /** Runs the update check of one lib in the background. */
    fun checkLibForUpdateAndDownloadIfNecessary(context: Context, libName: String, language: String) {
        CoroutineScope(Dispatchers.IO).launch {
            checkLibForUpdateAndDownloadIfNecessary(context, libName, language)
        }
    }
}
