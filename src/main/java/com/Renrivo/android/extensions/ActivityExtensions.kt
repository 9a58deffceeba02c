package com.Renrivo.android.extensions

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import androidx.annotation.IdRes
import com.Renrivo.android.slitte.manager.PermissionManager
import com.renrivo.javaLogger.Log

/**
 *
 * Creates an [Activity] View lazily.
 *
 * This is calls [findViewById] on [Activity] when called the first time.
 * Call it from the onCreate method and all is right
 *
 * Example:
 * ```
 * val text_view by bind<TextView>(R.id.text_view)
 * ```
 *
 *
 * @param <T> target view type
 * @return lazy reference to the view
 */
fun <T : View> Activity.bind(@IdRes res: Int): Lazy<T> {
    // NONE skips locking, so the view must only be read on one thread; the first result, even
    // null, is cached, so read it after setContentView.
    return lazy(
        LazyThreadSafetyMode.NONE
    ) {
        findViewById<T>(
            res
        )
    }
}

/**
 * Requests the Storage Permission
 */
fun Activity.requestStoragePermission(callback: (Boolean) -> Unit) {
    // The flag passed as false and the meaning of the result come from PermissionManager; the
    // callback only relays the grant result.
    PermissionManager.checkPermission(
        this,
        PermissionManager.storagePermission,
        false
    ) { permissionGranted ->
        callback.invoke(permissionGranted)
    }
}

/**
 * Requests the Camera Permission
 */
fun Activity.requestCameraPermission(callback: (Boolean) -> Unit) {
    PermissionManager.checkPermission(
        this,
        PermissionManager.PERMISSIONS.CAMERA,
        false
    ) { permissionGranted ->
        callback.invoke(permissionGranted)
    }
}

/**
 * Animations count as enabled unless the animator duration scale or the transition scale is 0
 */
fun Activity.isSystemAnimationEnabled(): Boolean {
    // A missing setting reads as 1.0, which counts as enabled.
    val animatorScale: Float = Settings.Global.getFloat(
        this.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f
    )
    val transitionScale: Float = Settings.Global.getFloat(
        this.contentResolver,
        Settings.Global.TRANSITION_ANIMATION_SCALE, 1.0f
    )
    return animatorScale != 0.0f && transitionScale != 0.0f
}

/**
 * True only when auto-rotate is set to 1; a missing setting or any other failure yields false.
 */
fun Activity.isDeviceRotationEnabled(): Boolean {
    var result = false
    try {
        val rotation = Settings.System.getInt(
            contentResolver,
            Settings.System.ACCELEROMETER_ROTATION
        )
        result = rotation == 1
    } catch (e: Settings.SettingNotFoundException) {
        Log.w("ActivityExtension", e,"Rotation is not available")
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e("ActivityExtension", e,"isDeviceRotationEnabled failed")
    }
    return result
}

/**
 * Checks if system dark mode is enabled
 *
 * @return true if dark mode is enabled
 * otherwise false
 */
fun Activity.isSystemDarkMode(): Boolean {
    return when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        // Only UI_MODE_NIGHT_YES gives true; undefined or unknown night modes count as light.
        Configuration.UI_MODE_NIGHT_YES -> true
        Configuration.UI_MODE_NIGHT_NO -> false
        Configuration.UI_MODE_NIGHT_UNDEFINED -> false
        else -> false
    }
}

fun Activity.getScreenHeight(): Int {
    val displayMetrics = DisplayMetrics()
    // From R on, the current window's bounds are measured; older versions read the default
    // display's metrics.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
        return windowManager.currentWindowMetrics.bounds.height()
    }else{
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }
}
fun Activity.getScreenWidth(): Int {
    val displayMetrics = DisplayMetrics()
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
        return windowManager.currentWindowMetrics.bounds.width()
    }else{
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }
}

/**
 * Gets current orientation mode
 *
 * @return Configuration.ORIENTATION_LANDSCAPE,
 * Configuration.ORIENTATION_PORTRAIT or
 * Configuration.ORIENTATION_UNDEFINED
 *
 */
fun Activity.getOrientationMode(): Int {
    val config = resources.configuration
    return config.orientation
}

/**
 * The scanner needs a screen height of at least 460dp
 */
fun Activity.canShowScanner(): Boolean = 460.dpToPx() <= getScreenHeight()
