package com.Renrivo.android.helpers

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset

/**
 * Sends a JSON object and reads a JSON array as the answer. Subclasses add headers by overriding
 * getHeaders(). An empty body is read as an empty array.
 */
open class CustomJsonRequest(
    method: Int,
    url: String,
    jsonRequest: JSONObject?,
    listener: Response.Listener<JSONArray>,
    errorListener: Response.ErrorListener?
) : JsonRequest<JSONArray>(method, url, jsonRequest?.toString(), listener, errorListener) {

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONArray> {
        return try {
            val charset = HttpHeaderParser.parseCharset(response.headers, "utf-8")
            val text = String(response.data ?: ByteArray(0), Charset.forName(charset))
            val array = if (text.isBlank()) JSONArray() else JSONArray(text)
            Response.success(array, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: IllegalArgumentException) {
            // an unknown charset name
            Response.error(ParseError(e))
        } catch (e: JSONException) {
            Response.error(ParseError(e))
        }
    }
}
