package com.Renrivo.android.extensions

import android.webkit.WebResourceResponse
import okhttp3.Response

private const val REQUEST_ID_HEADER = "X-Request-Id"

/**
 * The id the server gave this request (header X-Request-Id), for matching logs with the server's;
 * null when the server sent none.
 */
fun Response.getRequestId(): String? = header(REQUEST_ID_HEADER)

/**
 * Same as [Response.getRequestId] for a response the web view loaded. Header names are compared
 * without regard to case.
 */
fun WebResourceResponse.getRequestId(): String? =
    responseHeaders?.entries?.firstOrNull { it.key.equals(REQUEST_ID_HEADER, ignoreCase = true) }?.value
