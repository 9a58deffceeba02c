package com.Renrivo.android.helpers

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.Renrivo.android.extensions.addUrlParams
import com.Renrivo.android.extensions.fillUrlPlaceholder
import com.Renrivo.android.extensions.isSiteId
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

object SlitteURLHelper {

    private const val TAG = "SlitteURLHelper"

    // The chayns app's own link scheme; callers test for it to open a site inside the app.
    private const val CHAYNS_APP_SCHEME = "chayns-6002108989"
    private val chaynsSiteHosts = setOf("chayns.net", "www.chayns.net", "chayns.site", "www.chayns.site")
    // A scheme, but not a dotted host followed by a port ("example.com:8080/a").
    private val schemeLess = Regex("^(?![a-zA-Z0-9.-]+\\.[a-zA-Z0-9-]+:\\d+(?:[/?#]|$))[a-zA-Z][a-zA-Z0-9+.-]*:")

    /**
     * Makes a loadable URL: trims it, adds "https://" when it has no scheme ("example.com/a" gives
     * "https://example.com/a"), fills the given ##placeholders## and drops unknown ones, then
     * merges [params] ("a=1&b=2") into its query. Null or blank gives "".
     */
    fun checkAndCorrectUrl(
        url: String?,
        params: String? = null,
        placeholders: Array<Pair<String, String>> = emptyArray()
    ): String {
        if (url.isNullOrBlank()) return ""
        var result = url.trim()
        result = when {
            result.startsWith("//") -> "https:$result"
            !schemeLess.containsMatchIn(result) -> "https://$result"
            else -> result
        }
        result = result.fillUrlPlaceholder(*placeholders)
        return result.addUrlParams(params)
    }

    /**
     * Finds out whether [url] shows a chayns site. The callback gets, on the main thread, a
     * "chayns-6002108989://selectLocation?siteId=…" link for a site, otherwise the corrected URL.
     * A site address (chayns.net/12345-67890) is known at once; any other address is requested
     * and judged by where its redirects end.
     */
    fun isChaynsSite(url: String?, callback: (String) -> Unit) {
        val corrected = checkAndCorrectUrl(url)
        val mainHandler = Handler(Looper.getMainLooper())
        fun deliver(value: String) = mainHandler.post { callback(value) }

        siteLink(corrected)?.let {
            deliver(it)
            return
        }

        val request = try {
            Request.Builder().url(corrected).head().build()
        } catch (e: IllegalArgumentException) {
            // Not an http(s) URL, so it cannot be a site.
            deliver(corrected)
            return
        }
        OkHttpClientHelper.getCertificateClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, e, "isChaynsSite request failed", LogData().add("url", corrected))
                deliver(corrected)
            }

            override fun onResponse(call: Call, response: Response) {
                val finalUrl = response.use { it.request.url.toString() }
                deliver(siteLink(finalUrl) ?: corrected)
            }
        })
    }

    private fun siteLink(url: String): String? {
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (host !in chaynsSiteHosts) return null
        val siteId = uri.pathSegments.firstOrNull() ?: return null
        if (!siteId.isSiteId()) return null
        return "$CHAYNS_APP_SCHEME://selectLocation?siteId=$siteId"
    }
}
