/*
 * Stand-in for the login SDK's parsing helpers (SDK not served).
 */
package com.Renrivo.android.sdk.login.utils

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object Parser {
    /**
     * Milliseconds since the epoch of an HTTP date header ("Tue, 15 Nov 1994 08:12:31 GMT").
     * Throws when the value is no such date.
     */
    @JvmStatic
    fun parseHeaderTime(value: String): Long =
        ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
}
