/*
 * Fetches one lib's text for a language and sorts the HTTP reply into a TextLibStatus. When an
 * ETag is stored for the lib, it is sent as If-None-Match. Status codes are checked in order: 304,
 * then 400, then any other non-200, then the body.
 */
package com.renrivo.android.tobittextlib

import android.content.Context
import okhttp3.Request

internal suspend fun fetchLibResponse(context: Context, libName: String, language: String): TobitTextLibAPI.TextLibResponse {
    val request = Request.Builder()
        .header("Accept", "application/json")

    // Conditional request: the server answers 304 if the stored version is still current
    val oldETag = TobitTextLibData.getETag(context, libName, language)
    // With no stored tag the request is unconditional, so any 200 reply with a body counts as
    // OUTDATED.
    if (oldETag != null) {
        request.header("If-None-Match", oldETag)
    }

    request
        .url(TobitTextLibAPI.getTextLibUrl(libName, language))
        .get()

    try {
        // use closes the response on every return inside the block and when an exception escapes
        // it.
        TobitTextLibAPI.httpClient.newCall(request.build()).execute().use { response ->
            if (response.code == 304) {
                return TobitTextLibAPI.TextLibResponse(TobitTextLibAPI.TextLibStatus.UP_TO_DATE)
            }

            if (response.code == 400) {
                return TobitTextLibAPI.TextLibResponse(TobitTextLibAPI.TextLibStatus.DOES_NOT_EXIST)
            }

            if (response.code != 200) {
                // For example, a 500 reply becomes ERROR with errorCode 500 and the reply's
                // message.
                return TobitTextLibAPI.TextLibResponse(
                    TobitTextLibAPI.TextLibStatus.ERROR,
                    TobitTextLibAPI.TextLibResponseData(errorCode = response.code, errorMessage = response.message)
                )
            }

            // A missing tag stays null here; the caller rejects it.
            val eTag = response.headers["etag"]
            val text = response.body?.string()

            // A body of exactly {} is an empty JSON object and counts as EMPTY.
            if (text.isNullOrEmpty() || text == "{}") {
                return TobitTextLibAPI.TextLibResponse(TobitTextLibAPI.TextLibStatus.EMPTY)
            }

            return TobitTextLibAPI.TextLibResponse(
                TobitTextLibAPI.TextLibStatus.OUTDATED,
                TobitTextLibAPI.TextLibResponseData(eTag = eTag, text = text)
            )
        }
    } catch (e: Exception) {
        // Any exception thrown by the call or the body read leads to the ERROR result below, which
        // carries no data.
        e.printStackTrace()
    }

    return TobitTextLibAPI.TextLibResponse(TobitTextLibAPI.TextLibStatus.ERROR)
}
