/*
 * Builds Logstash connection settings for an Android app by filling base-builder fields from
 * device and package information. The init block runs for both constructors and sets the device
 * model, the API uid and the API version fields. The Context constructor then adds the OS version,
 * the app version, a device identifier and a file buffer under the cache directory. build()
 * composes the user agent from the app name and identifier before delegating to the base build.
 * Setters return the builder for chaining, and toBase64 picks an encoder by SDK level.
 */
package com.renrivo.utilities.logger

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.renrivo.javaLogger.LogstashSettingsBase
import com.renrivo.utilities.helper.getAndroidVersionCode
import java.io.File
import java.net.URISyntaxException
import java.util.Base64
import kotlin.text.Charsets

class LogstashSettings {
    /**
     * Kotlin runs the init block before the secondary constructor's body, so the Context-based
     * setters can overwrite values from init.
     */
    class Builder @Throws(URISyntaxException::class) constructor() : LogstashSettingsBase.Builder<LogstashSettings.Builder>() {
        @Throws(URISyntaxException::class)
        constructor(context: Context) : this() {
            setOperatingSystemVersion()
            setAppVersion(context)
            setIdentifier(context)
            setFileBufferInCacheDir(context)
        }
        
        init {
            setMachineName(Build.MODEL)
            setLogApiUid("YOUR_LOG_API_UID")
            setLogApiVersionName("2.5.7")
            // The version code is parsed from its string form, giving 257.
            setLogApiVersionCode(Integer.parseInt("257"))
        }
        
        fun setAppVersion(context: Context): Builder {
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // For example, versionName "1.2" with code 12 yields "1.2 (12)". longVersionCode
                // is only used from P on, and older releases read the int versionCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setAppVersion("${packageInfo.versionName} (${packageInfo.longVersionCode})")
                } else {
                    @Suppress("DEPRECATION")
                    setAppVersion("${packageInfo.versionName} (${packageInfo.versionCode})")
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // If the package is not found, the exception message goes to standard error and
                // the version falls back to "not found (0)" instead of propagating.
                System.err.println(e.message)
                setAppVersion("not found (0)")
            }
            
            return this
        }
        
        fun setOperatingSystemVersion(): Builder {
            // Produces "Android <release> (<value of getAndroidVersionCode>) | sdk: <SDK_INT>".
            val os = "Android ${Build.VERSION.RELEASE} (${getAndroidVersionCode()}) | sdk: ${Build.VERSION.SDK_INT}"
            setSysVersion(os)
            return this
        }
        
        @SuppressLint("HardwareIds", "MissingPermission")
        fun setIdentifier(context: Context): Builder {
            // Build.getSerial needs READ_PHONE_STATE on Android 8 and 9 and is closed to apps from
            // Android 10. Otherwise ANDROID_ID is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8+
                
                // Check for READ_PHONE_STATE permission
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    setIdentifier(Build.getSerial())
                } else {
                    setIdentifier(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                }
                
            } else {
                @Suppress("DEPRECATION")
                setIdentifier(Build.SERIAL)
            }
            
            return this
        }
        
        fun setFileBufferInExternalStorage(directory: String): Builder {
            // The directory name is resolved against the external storage root rather than the
            // app's private storage.
            return setFileBufferLocation(File(Environment.getExternalStorageDirectory(), directory))
        }
        
        fun setFileBufferInCacheDir(context: Context): Builder {
            // Used by the Context constructor, so by default buffered logs go to a "log_cache"
            // folder inside the app cache directory.
            return setFileBufferLocation(File(context.cacheDir, "log_cache"))
        }
        
        override fun toBase64(data: String): String {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Both branches encode the string's bytes in the platform default charset into
                // standard Base64 without line breaks. The Java encoder returns bytes, which are
                // read back as UTF-8 text.
                Base64.getEncoder().encode(data.toByteArray()).toString(Charsets.UTF_8)
            } else {
                android.util.Base64.encodeToString(data.toByteArray(), android.util.Base64.NO_WRAP)
            }
        }
        
        override fun build(): LogstashSettingsBase {
            // With identifier "abc", the user agent ends in "<app name>|abc". With a null or empty
            // identifier, nothing follows the app name.
            val appName: String =
                if (getIdentifier().isNullOrEmpty()) ""
                else "|${getIdentifier()}"
            setUserAgent("AndroidLogger/2.5.7 (${Build.VERSION.CODENAME}; ${Build.VERSION.SDK_INT}) ${getAppName()}$appName")
            
            // The user agent is set first so the base build includes it.
            return super.build()
        }
    }
}
