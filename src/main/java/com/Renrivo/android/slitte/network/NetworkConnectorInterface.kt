package com.Renrivo.android.slitte.network

import android.annotation.SuppressLint
import android.os.Build
import android.provider.Settings
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.renrivo.android.tobittextlib.TobitTextLib
import com.renrivo.javaLogger.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.UUID

/**
 * What the API connectors share: the device's id and language for the request headers, the JSON
 * mapper, the store the app was installed from, and file downloads.
 */
abstract class NetworkConnectorInterface {

    /** The Android id; where there is none, a random id kept in the preferences. */
    @SuppressLint("HardwareIds")
    protected fun createUdid(): String {
        val context = SlitteApp.appContext
        val androidId = context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
        if (!androidId.isNullOrEmpty()) return androidId
        return Preferences.getPreference(context, PREF_UDID, null as String?)
            ?: UUID.randomUUID().toString().also { Preferences.setPreference(context, PREF_UDID, it) }
    }

    protected fun createLanguage(): String = TobitTextLib.getAppLang()

    protected fun createGson(): Gson = GsonBuilder().create()

    /** The package of the store that installed the app; null for a side-loaded app. */
    protected fun createInstallerSource(): String? {
        val context = SlitteApp.appContext ?: return null
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Downloads url into file; true when the file was written. */
    fun downloadFile(url: String, file: File): Boolean {
        return try {
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) return false
                file.parentFile?.mkdirs()
                val part = File(file.path + ".part")
                part.outputStream().use { out -> body.byteStream().copyTo(out) }
                part.renameTo(file)
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "Download failed")
            false
        }
    }

    companion object {
        private const val TAG = "NetworkConnector"
        private const val PREF_UDID = "PREF_UDID"
    }
}
