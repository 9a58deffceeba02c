/*
 * Helpers for strings that carry URLs with ##name## placeholders, plus a few format checks.
 * fillPlaceholder substitutes the supplied pairs, and fillUrlPlaceholder builds on it by then
 * erasing any placeholder left unfilled. addUrlParams relies on mergeQueryParameter from the Uri
 * extensions to combine query strings.
 */
package com.Renrivo.android.extensions

import android.net.Uri
import android.text.TextUtils
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.net.URI

fun String.isBase64Url(): Boolean {
    return (!TextUtils.isEmpty(this) && this.startsWith("data:") && this.contains("base64"))
}

fun String.fillPlaceholder(vararg replacements: Pair<String, String>): String {
    return if (this.hasPlaceholder()) {
        try {
            // Each key is used as a case-insensitive regex and each value is escaped so it is
            // inserted literally, e.g. "a##ID##b" with "##id##" to "7" gives "a7b".
            replacements.fold(this) { acc, pair ->
                acc.replace(Regex("(?i)${pair.first}"), Regex.escapeReplacement(pair.second))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("StringExtension", e, "fillPlaceholder", LogData().add("this", this))
            this
        }
    } else {
        this
    }
}

fun String.fillUrlPlaceholder(vararg replacements: Pair<String, String>): String {
    return if (this.hasPlaceholder()) {
        var finalString = this
        try {
            // Unmatched placeholders are removed, so "?a=##A##&b=##B##" with only A to 1 becomes
            // "?a=1&b=".
            finalString = this.fillPlaceholder(*replacements).replace("##(.*?)##".toRegex(), "")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("StringExtension", e, "fillUrlPlaceholder", LogData().add("this", finalString))
        }

        finalString
    } else {
        this
    }
}

fun String.hasPlaceholder(): Boolean {
    return if (this.isEmpty()) {
        false
    } else {
        this.contains("##(.*?)##".toRegex())
    }
}

fun String.addUrlParams(additionalParams: String?): String {
    if (additionalParams.isNullOrEmpty()) return this
    var finalString = this
    try {
        // One leading ? or & and one trailing & are dropped so the params can follow the dummy
        // URL's "?".
        val correctedParams = if (additionalParams.startsWith("?") || additionalParams.startsWith("&")) {
            additionalParams.drop(1)
        } else {
            additionalParams
        }.let { if (it.endsWith("&")) it.dropLast(1) else it }

        val uri1 = Uri.parse(this)
        // The dummy host only serves to parse the params as a query.
        val uri2 = Uri.parse("https://test.de?$correctedParams")

        val combinedUri = uri1.mergeQueryParameter(uri2).toString()

        val combinedUrl = URI(combinedUri)
        finalString = URI(uri1.scheme, uri1.authority, uri1.path, combinedUrl.query, uri1.fragment).toString()
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e(
            "StringExtension", e, "addUrlParams", LogData()
                .add("additionalParams", additionalParams)
                .add("this", finalString)
        )
    }

    return finalString
}

fun String.isSiteId(): Boolean {
    return Regex("^\\d{5}-\\d{5}").matches(this)
}

fun String.extractQRCodeFromUrl(): String {
    // With no slash the whole string is returned, and with a trailing slash the result is empty.
    return this.substring(this.lastIndexOf("/") + 1)
}

fun String.is_ISO_639_1_Foramt(): Boolean {
    return this.length == 2 && this.all { it.isLetter() }
}
