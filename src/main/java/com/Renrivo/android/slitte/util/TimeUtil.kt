/*
 * Converts timestamp strings from certificates, passes and profiles into display strings and
 * expiry checks. Each method tries one SimpleDateFormat pattern and, when parsing throws, retries
 * a second pattern, then logs and returns null, true or false as its failure value. Formatters are
 * created per call, so no SimpleDateFormat instance is shared between threads, and Locale.ENGLISH
 * keeps parsing and output independent of the device language.
 */
package com.Renrivo.android.slitte.util

import com.renrivo.javaLogger.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtil {
    private val TAG = TimeUtil::class.java.simpleName

    /**
     * Input without an offset is read and written in the device's default time zone, so the
     * calendar day is unchanged; parse(String) ignores text after the seconds field, so a string
     * with fractional seconds or a trailing offset still matches the first pattern.
     */
    fun parseBirthday(dateString: String?): String? {
        if (dateString == null) {
            return null
        }
        return try {
            val format1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
            val date = format1.parse(dateString) ?: return null
            SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(date)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                val format1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH)
                val date = format1.parse(dateString) ?: return null
                SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(date)
            } catch (e1: Exception) {
                e1.printStackTrace()
                Log.e(TAG, e1, "ParseBirthday. Exception")
                null
            }
        }
    }

    /**
     * Both patterns need a numeric offset such as +0100 after the seconds, and the result is shown
     * in the device's default zone, so 10:15 at +0000 displays as 11:15 on a device at UTC+1. A
     * fraction like .123 makes the first pattern fail at the dot and the second succeed.
     */
    fun parseGreenPassExpireDate(dateString: String?): String? {
        if (dateString == null) {
            return null
        }
        return try {
            val format1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH)
            val date = format1.parse(dateString) ?: return null
            SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(date)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                val format1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
                val date = format1.parse(dateString) ?: return null
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(date)
            } catch (e1: Exception) {
                e1.printStackTrace()
                Log.e(TAG, e1, "ParseGreenPassExpireDate. Exception")
                null
            }
        }
    }

    /**
     * Same patterns and output as parseBirthday; null or unparseable input yields null.
     */
    fun parseVoucherPassExpireDate(dateString: String?): String? {
        if (dateString == null) {
            return null
        }
        return try {
            val format1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
            val date = format1.parse(dateString) ?: return null
            SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(date)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                val format1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH)
                val date = format1.parse(dateString) ?: return null
                SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(date)
            } catch (e1: Exception) {
                e1.printStackTrace()
                Log.e(TAG, e1, "ParseVoucherPassExpireDate. Exception")
                null
            }
        }
    }

    /**
     * @param dateString Date-String optained from certificate in respectivley converted maps
     * @return true, if getting the date failes or is in the past, false otherwise
     */
    fun isCertificateExpired(dateString: String?): Boolean {
        if (dateString == null) {
            return true
        }
        return try {
            val format1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH)
            val date = format1.parse(dateString) ?: return true
            // The comparison uses <=, so a date equal to the current millisecond counts as
            // expired; null input, or a string neither pattern parses, also counts as expired.
            date.time <= System.currentTimeMillis()
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                val format2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
                val date = format2.parse(dateString) ?: return true
                date.time <= System.currentTimeMillis()
            } catch (e1: Exception) {
                e1.printStackTrace()
                Log.e(TAG, e1, "IsTestExpired. Exception")
                true
            }
        }
    }

    /**
     * @param dateString Date-String optained from certificate in respectivley converted maps
     * @return true, if getting the date failes or is in the past, false otherwise
     */
    fun hasCertificateStarted(dateString: String?): Boolean {
        if (dateString == null) {
            return true
        }
        return try {
            val format1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH)
            val date = format1.parse(dateString) ?: return true
            // True when the date is at or before now, and also for null or unparseable input, so a
            // missing start date reads as started.
            date.time <= System.currentTimeMillis()
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                val format2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
                val date = format2.parse(dateString) ?: return true
                date.time <= System.currentTimeMillis()
            } catch (e1: Exception) {
                e1.printStackTrace()
                Log.e(TAG, e1, "IsTestExpired. Exception")
                true
            }
        }
    }

    /**
     * Tries the millisecond pattern for each date first, then the pattern without milliseconds.
     * Equal dates give false, and so does input neither pattern can parse.
     */
    fun isExpireDateBefore(date1: String?, date2: String?): Boolean {
        // parseExpireDate throws only when both of its patterns fail for one of the dates; control
        // then falls through to the retry below.
        try {
            val date = parseExpireDate(date1) ?: return true
            val date2s = parseExpireDate(date2) ?: return false
            return date.before(date2s)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Retries both strings with the offset pattern without milliseconds; if that throws too,
        // the failure is logged and the result is false.
        return try {
            val format2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH)
            val date = format2.parse(date1) ?: return true
            val date2s = format2.parse(date2) ?: return false
            return date.before(date2s)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "IsDateBefore. Exception fallback")
            false
        }
    }

    /**
     * Tries the millisecond pattern first: a time such as 10:00:00+0100 fails at the plus sign and
     * is reparsed without milliseconds, and any exception from that second parse reaches the
     * caller.
     */
    private fun parseExpireDate(dateString: String?): Date? {
        return try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).parse(dateString)
        } catch (e: Exception) {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).parse(dateString)
        }
    }
}
