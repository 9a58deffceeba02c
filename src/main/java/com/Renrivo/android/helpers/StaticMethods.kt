/*
 * Stateless helpers for device checks, unit conversion, calendar and restart intents, and string
 * handling. The conversion helpers and restartApp read SlitteApp.appContext on each call; when it
 * is null, the conversion helpers return 0 and restartApp does nothing. The other methods use only
 * their arguments or system services, and the object holds no state besides its log tag.
 */
package com.Renrivo.android.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.provider.CalendarContract
import android.provider.Settings
import android.text.TextUtils
import android.util.TypedValue

import androidx.core.location.LocationManagerCompat

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.data.model.Event
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.jvm.JvmStatic

object StaticMethods {

    private const val TAG = "StaticMethods"

    @JvmStatic
    fun isNFCCompatible(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun hasNetworkConnection(context: Context): Boolean {
        try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // allNetworkInfo lists every network interface, so an empty array means there is
            // nothing to check.
            val infos = manager.allNetworkInfo
            if (infos.size == 0) return false

            val networks = listOf(
                    ConnectivityManager.TYPE_WIFI,
                    ConnectivityManager.TYPE_MOBILE,
                    ConnectivityManager.TYPE_ETHERNET,
                    ConnectivityManager.TYPE_MOBILE_HIPRI,
                    ConnectivityManager.TYPE_WIMAX
            )


            // The first connected interface that matches a listed type constant, or else the
            // type-name fallback, returns true; disconnected interfaces are skipped.
            for (i in infos) {
                if (i.isConnected) {
                    val type = i.type
                    for (network in networks) {
                        if (network == type) { //found a common network
                            Log.v(TAG, "Network connected", LogData().add("custom_text", i.typeName))
                            return true
                        }
                    }

                    // fallback: match by type name
                    val typeName = i.typeName
                    if (typeName.equals("wifi", ignoreCase = true) || typeName.equals("mobile", ignoreCase = true) || i.type == ConnectivityManager.TYPE_ETHERNET) {
                        Log.v(TAG, "Network connected (old check)", LogData().add("custom_text", typeName))
                        return true
                    }
                }
            }

            Log.v(TAG, "Network not connected")
        } catch (e: Exception) {
            // Any exception from the system service or the loop is logged and the method falls
            // through to false.
            Log.v(TAG, e, "Network not connected (unhandled error)")
        }

        return false
    }


    /**
     * Each side divided by its dpi gives its length, and the result is the diagonal by Pythagoras,
     * e.g. sides of 3 and 4 give 5.
     */
    fun getDisplaySize(context: Context): Double {
        val helper = DisplayHelper(context)
        val (w, h) = helper.dimensions
        val (xdpi, ydpi) = helper.dpi

        return Math.sqrt(Math.pow((w / xdpi).toDouble(), 2.0) + Math.pow((h / ydpi).toDouble(), 2.0))
    }

    /**
     * getDimension resolves the dimension resource to pixels for the current display, so a 16dp
     * resource at density 2.0 gives 32.0, truncated to 32.
     */
    @JvmStatic
    fun dpToPx(resDp :Int): Int {
        val context = SlitteApp.appContext
        context?.let {
            val dp: Float = it.getResources().getDimension(resDp)
            return dp.toInt()
        }
        return 0
    }

    /**
     * applyDimension with COMPLEX_UNIT_DIP multiplies by density, e.g. 10 at density 3.0 gives 30,
     * truncated toward zero.
     */
    @JvmStatic
    fun pxToDp(px: Int): Int{
        val context = SlitteApp.appContext
        context?.let {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px.toFloat(), it.resources.displayMetrics)
                    .toInt()
        }
        return 0
    }

    /**
     * Divides by density and truncates, so 100 at density 3.0 gives 33.
     */
    @JvmStatic
    fun pxToDp2(px: Int): Int{
        val context = SlitteApp.appContext
        context?.let {
            return (px / it.resources.displayMetrics.density).toInt()
        }
        return 0
    }

    /**
     * The resource is read in pixels and divided by scaledDensity, e.g. 28px at scaledDensity 2.0
     * gives 14.
     */
    @JvmStatic
    fun spToPx(resSp: Int): Int {
        val context = SlitteApp.appContext
        context?.let {
            return (it.getResources().getDimension(resSp) / it.resources.displayMetrics.scaledDensity).toInt()
        }
        return 0
    }

    /**
     * The resource is read in pixels and multiplied by scaledDensity, e.g. 14px at 2.0 gives 28.
     */
    @JvmStatic
    fun pxToSp(resPx: Int): Int {
        val context = SlitteApp.appContext
        context?.let {
            return (it.getResources().getDimension(resPx) * it.resources.displayMetrics.scaledDensity).toInt()
        }
        return 0
    }

    fun addEventToCalendar(event: Event, activity: Activity, isUtc: Boolean) {
        val date = Date()
        val timeZone = TimeZone.getDefault()
        // The offset is the default zone's offset at the current moment, not at the event's own
        // time.
        val offset = timeZone.getOffset(date.time).toLong()
        val startCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Event times are seconds, so they are scaled to milliseconds; when not UTC the local
        // offset is subtracted, e.g. 1,000,000s with +2h gives 1,000,000,000 − 7,200,000 =
        // 992,800,000ms.
        startCalendar.setTimeInMillis(1000L * event.startTimeInt - if (isUtc) 0L else offset)

        val endCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        endCalendar.setTimeInMillis(1000L * event.endTimeInt - if (isUtc) 0L else offset)
        // ACTION_INSERT on the Events URI opens a calendar editor prefilled with these extras; if
        // no app handles it, startActivity throws and the error is only logged.
        try {
            val calIntent = Intent(Intent.ACTION_INSERT)
            calIntent.data = CalendarContract.Events.CONTENT_URI

            calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startCalendar.timeInMillis)
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endCalendar.timeInMillis)
            calIntent.putExtra(CalendarContract.Events.TITLE, event.name)
            calIntent.putExtra(CalendarContract.Events.DESCRIPTION, event.description)
            calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.location)
            activity.startActivity(calIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "addEventToCalendar", LogData().add("activity", activity.javaClass.simpleName))
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the app context is usually not an Activity; after
     * launching the splash screen the process exits with status 0.
     */
    fun restartApp() {
        val context = SlitteApp.appContext
        context?.let {
            val intent = Intent(it, SlitteSplashScreenActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivity(intent)
            if (it is Activity) {
                it.finish()
            }
            Runtime.getRuntime().exit(0)
        }
    }

    /**
     * Only SettingNotFoundException is turned into false; any other exception propagates to the
     * caller.
     */
    fun isLocationEnabled(context: Context): Boolean {
        val isLocationEnabled = try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            LocationManagerCompat.isLocationEnabled(locationManager)
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            return false
        }
        return isLocationEnabled
    }

    // Returns the middle (payload) part of a dot-separated token, or the token itself
    @JvmStatic
    fun getTokenData(input: String?): String? {
        // For example, "a.b.c" gives "b", while "a..c" and "a.b" are returned unchanged.
        if (input.isNullOrEmpty())
            return null
        val splittedToken = input.split(".").toTypedArray()
        if (splittedToken.size < 3) {
            return input
        }
        if(!splittedToken[1].isEmpty())
            return splittedToken[1]
        return input
    }

    fun isBase64(str: String?): Boolean {
        // Requires the standard alphabet, a length that is a multiple of four, and at most two
        // trailing '=': "QQ==" passes, while "QQ=" and "abc" fail.
        if (str == null || TextUtils.isEmpty(str)) return false
        return str.matches("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$".toRegex())
    }

    @JvmStatic
    fun isTimeout(measuredLocalTime: Long, timeoutMs: Long): Boolean {
        // The elapsed time since measuredLocalTime is negative if that time is in the future,
        // which also counts as a timeout; e.g. 1000 measured, now 6000, timeout 5000 gives true.
        val timeLeft = System.currentTimeMillis() - measuredLocalTime
        return timeLeft >= timeoutMs || timeLeft < 0
    }

    fun escapeForJson(text: String): String {
        return StringBuffer().run {
            val sz = text.length
            var i = 0
            while (i < sz) {
                val ch = text[i]
                when {

                    ch == '"' -> append("\\\"")

                    ch == '\\' -> append("\\\\")

                    ch == '\b' -> append("\\b")

                    ch == '\u000C' -> append("\\f")

                    ch == '\n' -> append("\\n")

                    ch == '\r' -> append("\\r")

                    ch == '\t' -> append("\\t")

                    ch == '/' -> append("\\/")

                    ch.toInt() in 0..0x1F -> {
                        val ss = Integer.toHexString(ch.toInt())
                        append("\\u")
                        var k = 0
                        // Pads the hex to four digits, e.g. "1f" gets two zeros and is written as
                        // 001F.
                        while (k < 4 - ss.length) {
                            append('0')
                            k++
                        }
                        append(ss.uppercase(Locale.getDefault()))
                    }

                    ch.toInt() in 0x7F..0x9F -> {
                        val ss = Integer.toHexString(ch.toInt())
                        append("\\u")
                        var k = 0
                        while (k < 4 - ss.length) {
                            append('0')
                            k++
                        }
                        append(ss.uppercase(Locale.getDefault()))
                    }

                    ch.toInt() in 0x2000..0x20FF -> {
                        val ss = Integer.toHexString(ch.toInt())
                        append("\\u")
                        var k = 0
                        while (k < 4 - ss.length) {
                            append('0')
                            k++
                        }
                        append(ss.uppercase(Locale.getDefault()))
                    }

                    else -> append(ch)
                }

                i++
            }

            toString()
        }
    }
}
